/*
 * Lets the user change the mobile number or email bound to the account, with one fragment serving
 * four steps chosen by ARG_SHOW_TYPE. An old-value step (type 1 or 2) can ask for a code and, on
 * Next, replaces itself with the matching new-value step. The new-value step (type 3 or 4) asks
 * for a code for the new value, then posts the value with the code and returns the value as the
 * activity result. get() and post() keep their pending request in the base-class field mCall.
 * After each successful code request, a Timer locks the code button for 60 one-second ticks, and
 * onDestroy cancels it.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.fragment.BaseFragment;
import a.b.c.manager.IMEManager;
import a.b.c.manager.LogManager;
import a.b.c.manager.OkHttpManager;
import a.b.c.manager.UrlManager;

import android.app.Activity;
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
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ChangeMobileEmailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle keys: onViewCreated reads the first two, and post() uses ARG_USERNAME to carry the
     * saved value in its result Intent.
     */
    public static final String ARG_OLD_USERNAME = "ARG_OLD_USERNAME";
    public static final String ARG_SHOW_TYPE = "ARG_SHOW_TYPE";
    public static final String ARG_USERNAME = "ARG_USERNAME";

    /**
     * Values for ARG_SHOW_TYPE. Types 1 and 2 are the old-value steps, which show Next, and 3 and
     * 4 are the new-value steps, which show Save. Any other value, including the -1 default for a
     * missing key, closes the activity.
     */
    public static final int TYPE_MOBILE_OLD = 1;
    public static final int TYPE_EMAIL_OLD = 2;
    public static final int TYPE_MOBILE_NEW = 3;
    public static final int TYPE_EMAIL_NEW = 4;

    private EditText etUsername;
    private EditText etSecurityCode;
    private TextView tvTips;
    private TextView tvSecurityCode;
    private TextView tvNextSave;

    /**
     * Set once from the arguments and read by every click handler, which uses it to choose between
     * mobile and email and between the old and new step.
     */
    private int type;
    private ProgressDialog progressDialog;
    /**
     * Seconds left on the code-button countdown. timer() lowers it once a second and puts it back
     * to 60 when it reaches 0, so the next countdown starts full.
     */
    private int count = 60;
    /**
     * Holds the Timer from the latest timer() call so onDestroy can cancel it; it stays null until
     * the first successful code request.
     */
    private Timer timer;

    /**
     * The arguments should hold ARG_SHOW_TYPE and may hold ARG_OLD_USERNAME; with no arguments at
     * all, onViewCreated closes the activity.
     */
    public static ChangeMobileEmailFragment newInstance(Bundle args) {
        ChangeMobileEmailFragment fragment = new ChangeMobileEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout goes into the base-class field mRootView before super.onCreateView
        // is called, and the base's return value is passed on unchanged.
        mRootView = inflater.inflate(R.layout.fragment_change_mobile_email, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etUsername = view.findViewById(R.id.et_username);
        etSecurityCode = view.findViewById(R.id.et_security_code);
        tvTips = view.findViewById(R.id.tv_tips);
        tvSecurityCode = view.findViewById(R.id.tv_security_code);
        tvNextSave = view.findViewById(R.id.tv_next_save);

        String headerTitle = "";
        Bundle args = getArguments();
        if (args == null) {
            mActivity.finish();
        } else {
            // A pre-filled value gets the cursor placed at its end, so typing continues after it.
            String oldUsername = args.getString(ARG_OLD_USERNAME);
            if (!TextUtils.isEmpty(oldUsername)) {
                etUsername.setText(oldUsername);
                etUsername.setSelection(oldUsername.length());
            }
            // -1 is the fallback when the key is missing; it matches no TYPE_ constant and so
            // lands in the final else.
            type = args.getInt(ARG_SHOW_TYPE, -1);
            if (type == TYPE_MOBILE_OLD) {
                tvTips.setText(mActivity.getString(R.string.change_mobile_tips_old));
                headerTitle = mActivity.getString(R.string.change_mobile_old_title);
                etUsername.setHint(mActivity.getString(R.string.mobile));
                // Mobile steps get a number keyboard, and email steps get a text keyboard with the
                // email-address variation.
                etUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
                tvNextSave.setText(R.string.next);
            } else if (type == TYPE_EMAIL_OLD) {
                tvTips.setText(mActivity.getString(R.string.change_email_tips_old));
                headerTitle = mActivity.getString(R.string.change_email_old_title);
                etUsername.setHint(mActivity.getString(R.string.email_address));
                etUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                tvNextSave.setText(R.string.next);
            } else if (type == TYPE_MOBILE_NEW) {
                tvTips.setText(mActivity.getString(R.string.change_mobile_tips_new));
                headerTitle = mActivity.getString(R.string.change_mobile_new_title);
                etUsername.setHint(mActivity.getString(R.string.mobile));
                etUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
                tvNextSave.setText(R.string.save);
            } else if (type == TYPE_EMAIL_NEW) {
                tvTips.setText(mActivity.getString(R.string.change_email_tips_new));
                headerTitle = mActivity.getString(R.string.change_email_new_title);
                etUsername.setHint(mActivity.getString(R.string.email_address));
                etUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                tvNextSave.setText(R.string.save);
            } else {
                mActivity.finish();
            }
        }
        // Runs for every type, with an empty title when the type was not recognised.
        HeaderManager headerManager = new HeaderManager();
        headerManager.init(mActivity, view)
                .title(headerTitle);

        tvSecurityCode.setOnClickListener(this);
        tvNextSave.setOnClickListener(this);

        // One dialog is built per view and reused by post(), which shows it only when it is not
        // already showing.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touching outside won't dismiss it, but cancelling it, for example with Back, calls
        // cancelCall.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCall();
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_security_code) {
            get();
        } else if (id == R.id.tv_next_save) {
            // The old steps only open the matching new step and check no code here. The new step
            // starts with an empty field because ARG_OLD_USERNAME is "", and hands its result to
            // this step's caller, as this step closes.
            if (type == TYPE_MOBILE_OLD) {
                Intent intent = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_CHANGE_MOBILE_EMAIL);
                intent.putExtra(ARG_SHOW_TYPE, TYPE_MOBILE_NEW);
                intent.putExtra(ARG_OLD_USERNAME, "");
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                mActivity.startActivity(intent);
                mActivity.finish();
            } else if (type == TYPE_EMAIL_OLD) {
                Intent intent = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_CHANGE_MOBILE_EMAIL);
                intent.putExtra(ARG_SHOW_TYPE, TYPE_EMAIL_NEW);
                intent.putExtra(ARG_OLD_USERNAME, "");
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                mActivity.startActivity(intent);
                mActivity.finish();
            } else if (type == TYPE_MOBILE_NEW) {
                post();
            } else if (type == TYPE_EMAIL_NEW) {
                post();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown would go on ticking into the closed screen.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Starts the wait before the code button can be tapped again. After 1000 ms, and then every
     * 1000 ms, count drops by one and the button shows it, so it reads 59 down to 1. At 0 the
     * Timer stops, count returns to 60 and the button is re-enabled with its normal label.
     */
    private void timer() {
        tvSecurityCode.setEnabled(false);
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // A TimerTask runs on the Timer's own background thread, so the view updates are
                // posted to mHandler instead of being done here.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        count--;
                        if (count == 0) {
                            timer.cancel();
                            count = 60;
                            tvSecurityCode.setEnabled(true);
                            tvSecurityCode.setText(R.string.security_code);
                        } else {
                            tvSecurityCode.setText(String.valueOf(count));
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Asks the server to send a security code for whatever is in the username field. The value is
     * sent as mem_mobile for both mobile and email types. An empty field shows a prompt for that
     * type and sends nothing.
     */
    private void get() {
        String uniquekey = etUsername.getText().toString();
        if (TextUtils.isEmpty(uniquekey)) {
            if (type == TYPE_MOBILE_OLD || type == TYPE_MOBILE_NEW) {
                LogManager.tS(mActivity, mActivity.getString(R.string.please_input_mobile));
            } else if (type == TYPE_EMAIL_OLD || type == TYPE_EMAIL_NEW) {
                LogManager.tS(mActivity, mActivity.getString(R.string.please_input_email));
            }
            return;
        }
        // Disabled to block repeat taps while the request runs. Any reply or failure enables it
        // again, and timer() disables it once more on success.
        tvSecurityCode.setEnabled(false);
        IMEManager.closeIME(etUsername);
        mCall = UrlManager.okHttp(mActivity).path("api/userapp/login.jsp")
                .action("getVerify")
                .put("mem_mobile", uniquekey)
                .put("opt", 4)
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        tvSecurityCode.setEnabled(true);
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        // The button is re-enabled before the reply is examined; only error_code 0
                        // then starts timer(), which disables the button again for the countdown.
                        JSONObject json = result.jsonObject(false);
                        tvSecurityCode.setEnabled(true);
                        if (json != null) {
                            // A reply without error_code reads as Integer.MIN_VALUE, which matches
                            // no listed code and ends in the http_unknown message, as does a null
                            // from jsonObject.
                            int errorCode = json.optInt("error_code", Integer.MIN_VALUE);
                            if (errorCode == 0) {
                                timer();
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

    /**
     * Saves the new mobile number or email. The field and the code must both be non-empty,
     * otherwise a prompt is shown and nothing is sent. The request carries verify plus either
     * memberSetMobileBinding with mem_mobile or memberSetEmailBinding with mem_email.
     */
    private void post() {
        // Declared final because the success callback puts this value in the result Intent.
        final String username = etUsername.getText().toString();
        String securityCode = etSecurityCode.getText().toString();
        if (TextUtils.isEmpty(username)) {
            if (type == TYPE_MOBILE_NEW) {
                LogManager.tS(mActivity, mActivity.getString(R.string.please_input_mobile));
            } else if (type == TYPE_EMAIL_NEW) {
                LogManager.tS(mActivity, mActivity.getString(R.string.please_input_email));
            }
            return;
        }
        if (TextUtils.isEmpty(securityCode)) {
            LogManager.tS(mActivity, getString(R.string.please_input_security_code));
            return;
        }
        IMEManager.closeIME(etSecurityCode);
        // If the dialog is already on screen, it keeps its current message.
        if (!progressDialog.isShowing()) {
            if (type == TYPE_MOBILE_NEW) {
                progressDialog.setMessage(getString(R.string.dialog_mobile_new_ing));
            } else if (type == TYPE_EMAIL_NEW) {
                progressDialog.setMessage(getString(R.string.dialog_email_new_ing));
            }
            progressDialog.show();
        }
        OkHttpManager okHttpManager = UrlManager.okHttp(mActivity).path("api/userapp/login.jsp")
                .put("verify", securityCode);
        if (type == TYPE_MOBILE_NEW) {
            okHttpManager.action("memberSetMobileBinding")
                    .put("mem_mobile", username);
        } else if (type == TYPE_EMAIL_NEW) {
            okHttpManager.action("memberSetEmailBinding")
                    .put("mem_email", username);
        }
        mCall = okHttpManager.post(new OkHttpManager.Callback() {
            @Override
            public void failure(OkHttpManager.Result result) throws Exception {
                // Both callbacks take the spinner down before handling the outcome.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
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
                JSONObject json = result.jsonObject(false);
                if (json != null) {
                    int errorCode = json.optInt("error_code", Integer.MIN_VALUE);
                    if (errorCode == 0) {
                        // The old step set FLAG_ACTIVITY_FORWARD_RESULT, so this RESULT_OK and the
                        // new value under ARG_USERNAME reach whatever started the old step. When
                        // the new step was opened directly, they go to its own caller.
                        Intent intent = new Intent();
                        intent.putExtra(ARG_USERNAME, username);
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mActivity.finish();
                        // The toast is raised after finish(), using the activity reference this
                        // fragment still holds.
                        if (type == TYPE_MOBILE_NEW) {
                            LogManager.tS(mActivity, R.string.mobile_new_success);
                        } else if (type == TYPE_EMAIL_NEW) {
                            LogManager.tS(mActivity, R.string.email_new_success);
                        }
                    } else if (errorCode == 10001) {
                        LogManager.tS(mActivity, R.string.error_10001);
                    } else if (errorCode == 11002) {
                        LogManager.tS(mActivity, R.string.error_11002);
                    } else if (errorCode == 11006) {
                        LogManager.tS(mActivity, R.string.error_11006);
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
