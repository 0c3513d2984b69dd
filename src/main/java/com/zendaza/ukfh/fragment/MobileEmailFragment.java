/*
 * Collects either a mobile number or an email address, validates it, and asks the server to send a
 * verification code. The header's right button flips the shared type field and reconfigures
 * etUsername to match. Tapping tv_next runs get(), which validates against that same type, shows a
 * cancellable spinner and issues a GET request. Its callback either opens the security-code screen
 * in ContainerActivity, passing type and the entered text, or toasts a message chosen by the
 * response's error_code.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.fragment.BaseFragment;
import a.b.c.manager.IMEManager;
import a.b.c.manager.LogManager;
import a.b.c.manager.OkHttpManager;
import a.b.c.manager.UrlManager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;

import org.json.JSONObject;

public class MobileEmailFragment extends BaseFragment implements View.OnClickListener {

    private EditText etUsername; //账号
    /**
     * Starts in mobile mode, and only the header toggle changes it. get() and the success callback
     * both read it, so it decides the validation rule as well as the ARG_USERNAME_TYPE extra sent
     * to the next screen.
     */
    private int type = SecurityCodeFragment.TYPE_USERNAME_MOBILE; //0手机和1邮箱


    /**
     * Created once in onViewCreated and reused for every request. It is shown before the call and
     * dismissed in both callbacks.
     */
    private ProgressDialog progressDialog;

    /**
     * Attaches an empty argument bundle; nothing in this fragment reads arguments.
     */
    public static MobileEmailFragment newInstance() {
        Bundle args = new Bundle();
        MobileEmailFragment fragment = new MobileEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated into the inherited mRootView before delegating, and the method
        // returns whatever BaseFragment.onCreateView yields.
        mRootView = inflater.inflate(R.layout.fragment_mobile_email, container, false);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeaderManager headerManager = new HeaderManager();
        headerManager.init(mActivity)
                .title(mActivity.getString(R.string.register_hint_phone))
                .left0(R.mipmap.default_cancel, "", new HeaderManager.HeaderCallback() {
                    @Override
                    public void callback(int callbackTag, HeaderManager headerManager) {
                        mActivity.finish();
                    }
                })
                .right0(0, mActivity.getString(R.string.email_address), new HeaderManager.HeaderCallback() {
                    @Override
                    public void callback(int callbackTag, HeaderManager headerManager) {
                        // Each tap flips between the two modes. For example, in mobile mode a tap
                        // sets type to email, relabels the button as mobile number and switches
                        // the keyboard to email text. The field is cleared so that text typed for
                        // one mode is never validated under the other.
                        if (type == SecurityCodeFragment.TYPE_USERNAME_MOBILE) {
                            type = SecurityCodeFragment.TYPE_USERNAME_EMAIL;
                            headerManager.text(callbackTag, mActivity.getString(R.string.mobile_number));

                            etUsername.setHint(R.string.email_hint);
                            etUsername.setText("");
                            etUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        } else if (type == SecurityCodeFragment.TYPE_USERNAME_EMAIL) {
                            type = SecurityCodeFragment.TYPE_USERNAME_MOBILE;
                            headerManager.text(callbackTag, mActivity.getString(R.string.email_address));
                            etUsername.setHint(R.string.moblie_hint);
                            etUsername.setText("");
                            etUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    }
                })
                .invisible(HeaderManager.CODE_LEFT1)
                .background(HeaderManager.CODE_STATUS_BAR, R.color.status_bar_in_light)
                .background(HeaderManager.CODE_TITLE_BAR, android.R.color.transparent)
                .textColor(HeaderManager.CODE_TITLE, getResources().getColor(R.color.textPrimary))
                .textColor(HeaderManager.CODE_RIGHT0, getResources().getColor(R.color.textPrimary));

        etUsername = view.findViewById(R.id.et_username);

        view.findViewById(R.id.tv_next).setOnClickListener(this);

        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.dialog_security_code_ing));
        progressDialog.setCanceledOnTouchOutside(false);
        // Touching outside cannot dismiss the spinner, but cancelling it calls the inherited
        // cancelCall.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCall();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_next:
                get();
                break;
        }
    }

    /**
     * Validates the entered text for the current type and, if it passes, sends the getVerify
     * request. Each failed check toasts a message and returns before the keyboard is closed or the
     * spinner is shown.
     */
    private void get() {
        // Trimmed, so input made only of spaces counts as empty.
        final String username = etUsername.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            if (type == SecurityCodeFragment.TYPE_USERNAME_MOBILE) {
                LogManager.tS(mActivity, mActivity.getString(R.string.please_input_mobile));
            } else if (type == SecurityCodeFragment.TYPE_USERNAME_EMAIL) {
                LogManager.tS(mActivity, mActivity.getString(R.string.please_input_email));
            }
            return;
        }

        if (type == SecurityCodeFragment.TYPE_USERNAME_MOBILE) {
            if (!LoginFragment.isMobileNO(username)) {
                // A mobile entry is rejected only when it fails isMobileNO and is also not 11
                // characters long. So any 11-character entry reaches the request, while a 10-digit
                // entry that fails isMobileNO stops here.
                if (username.length() != 11) {
                    LogManager.tS(mActivity, getString(R.string.login_is_mobile));
                    return;
                }
            }
        } else if (type == SecurityCodeFragment.TYPE_USERNAME_EMAIL) {
            if (!LoginFragment.isEmail(username)) {
                LogManager.tS(mActivity, getString(R.string.login_is_email));
                return;
            }
        }

        IMEManager.closeIME(etUsername);

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // The entered value goes in mem_mobile with opt 2, whether it is a phone number or an
        // email address.
        mCall = UrlManager.okHttp(mActivity)
                .path("api/userapp/login.jsp")
                .action("getVerify")
                .put("mem_mobile", username)
                .put("opt", 2)
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void failure(final OkHttpManager.Result result) throws Exception {

                        // Both callbacks dismiss the spinner first, so it closes whatever the
                        // outcome.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // hasNetwork decides which message is toasted: the request-failure message
                        // or the no-network message.
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // A null result from jsonObject(false) falls through to the http_unknown
                        // message in the outer else.
                        JSONObject responseJSON = result.jsonObject(false);
                        if (responseJSON != null) {
                            // A missing error_code reads as Integer.MIN_VALUE, which matches no
                            // branch and ends at http_unknown.
                            int errorCode = responseJSON.optInt("error_code", Integer.MIN_VALUE);
                            if (errorCode == 0) {
                                // username is the value captured when the request was built, but
                                // type is read when the response arrives.
                                Intent intentNext = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_SECURITY_CODE);
                                intentNext.putExtra("ARG_USERNAME_TYPE", type);
                                intentNext.putExtra("ARG_USERNAME", username);

                                mActivity.startActivity(intentNext);
                                // Finishing the hosting activity removes this screen once the
                                // security-code screen has been started.
                                mActivity.finish();
                            } else if (errorCode == 10001) {
                                LogManager.tS(mActivity, R.string.error_10001);
                            } else if (errorCode == 10004) {
                                LogManager.tS(mActivity, R.string.error_10004);
                            } else if (errorCode == 10005) {
                                LogManager.tS(mActivity, R.string.error_10005);
                            } else if (errorCode == 10006) {
                                LogManager.tS(mActivity, R.string.error_10006);
                            } else if (errorCode == 10008) {
                                LogManager.tS(mActivity, R.string.error_10008);
                            } else if (errorCode == 11004) {
                                LogManager.tS(mActivity, R.string.error_11004);
                            } else if (errorCode == 11015) {
                                LogManager.tS(mActivity, R.string.error_11015);
                            } else if (errorCode == 11019) {
                                LogManager.tS(mActivity, R.string.error_11019);
                            } else if (errorCode == 11023) {
                                LogManager.tS(mActivity, R.string.error_11023);
                            } else if (errorCode == 11024) {
                                LogManager.tS(mActivity, R.string.error_11024);
                            } else if (errorCode == 11025) {
                                LogManager.tS(mActivity, R.string.error_11025);
                            } else if (errorCode == 11026) {
                                LogManager.tS(mActivity, R.string.error_11026);
                            } else {
                                LogManager.tS(mActivity, R.string.http_unknown);
                            }
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }

                    }
                });

    }
}
