/*
 * Sets a new password for a user id passed in through the fragment arguments, without asking for
 * the old password. onViewCreated reads ARG_USER_ID and closes the activity if it is empty. It
 * then builds the header, the two password fields, the complete button and a cancellable spinner.
 * Tapping complete runs post(), which checks both fields and that they match before sending a
 * memberSetForgetPwd POST. The callback finishes the activity on success or toasts a message
 * selected by error_code.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.fragment.BaseFragment;
import a.b.c.manager.IMEManager;
import a.b.c.manager.LogManager;
import a.b.c.manager.OkHttpManager;
import a.b.c.manager.UrlManager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;

import org.json.JSONObject;

public class ModifyPasswordFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The argument key read in onViewCreated; the bundle given to newInstance must carry the user
     * id under it.
     */
    public static final String ARG_USER_ID = "ARG_USER_ID";

    //请求的userid
    private String userId;

    private EditText etPasswordNew;
    private EditText etPasswordNewAgain;

    private ProgressDialog progressDialog;

    /**
     * Uses the caller's bundle as it is, so the screen stays open only if that bundle holds a
     * non-empty ARG_USER_ID.
     */
    public static ModifyPasswordFragment newInstance(Bundle args) {
        ModifyPasswordFragment fragment = new ModifyPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_modify_password, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty or absent id finishes the activity and skips the rest of setup.
        userId = getArguments().getString(ARG_USER_ID);
        if (TextUtils.isEmpty(userId)) {
            mActivity.finish();
            return;
        }

        HeaderManager headerManager = new HeaderManager();
        headerManager.init(mActivity)
                .title(mActivity.getString(R.string.forget_pwd_title))
                .left0(R.mipmap.default_cancel, "", new HeaderManager.HeaderCallback() {
                    @Override
                    public void callback(int callbackTag, HeaderManager headerManager) {
                        mActivity.finish();
                    }
                })
                .background(HeaderManager.CODE_STATUS_BAR, R.color.status_bar_in_light)
                .background(HeaderManager.CODE_TITLE_BAR, android.R.color.transparent)
                .textColor(HeaderManager.CODE_TITLE, getResources().getColor(R.color.textPrimary));

        etPasswordNew = view.findViewById(R.id.et_password_new);
        etPasswordNewAgain = view.findViewById(R.id.et_password_new_again);

        view.findViewById(R.id.tv_complete).setOnClickListener(this);

        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.dialog_password_new_ing));
        progressDialog.setCanceledOnTouchOutside(false);
        // Touching outside cannot dismiss the spinner; cancelling it calls the inherited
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
            case R.id.tv_complete:
                post();
                break;
        }
    }

    /**
     * Validates both fields and sends the request only when all checks pass. Each failure toasts
     * and returns before the keyboard is closed or the spinner is shown.
     */
    private void post() {
        // These values are not trimmed, so spaces count toward the length limit and are sent as
        // typed. For example, " abc12" is six characters and passes.
        String password = etPasswordNew.getText().toString();
        String passwordAgain = etPasswordNewAgain.getText().toString();

        // The empty checks only toast, while the length checks also move focus to the failing
        // field.
        if (TextUtils.isEmpty(password)) {
            LogManager.tS(mActivity, getString(R.string.modify_pwd_new));
            return;
        }

        // Lengths 6 to 12 inclusive are accepted, so 5 or 13 characters are rejected.
        if (password.length() < 6 | password.length() > 12) {
            LogManager.tS(mActivity, mActivity.getString(R.string.register_hint_pwd));
            etPasswordNew.setFocusable(true);
            etPasswordNew.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(passwordAgain)) {
            LogManager.tS(mActivity, getString(R.string.modify_pwd_new_confirm));
            return;
        }

        if (passwordAgain.length() < 6 | passwordAgain.length() > 12) {
            LogManager.tS(mActivity, mActivity.getString(R.string.register_hint_pwd));
            etPasswordNewAgain.setFocusable(true);
            etPasswordNewAgain.requestFocus();
            return;
        }

        // Compared exactly, including case and any spaces.
        if (!password.equals(passwordAgain)) {
            LogManager.tS(mActivity, mActivity.getString(R.string.hy_err_121030));
            return;
        }

        IMEManager.closeIME(etPasswordNewAgain);

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Only the user id and the new password are sent.
        mCall = UrlManager.okHttp(mActivity)
                .path("api/userapp/login.jsp")
                .action("memberSetForgetPwd")
                .put("userid", userId)
                .put("password", password)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(final OkHttpManager.Result result) throws Exception {

                        // Both callbacks dismiss the spinner before reporting, so it closes
                        // whatever the outcome.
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

                        // A null parse result, or a missing error_code read as Integer.MIN_VALUE,
                        // ends at http_unknown.
                        JSONObject responseJSON = result.jsonObject(false);
                        if (responseJSON != null) {
                            int errorCode = responseJSON.optInt("error_code", Integer.MIN_VALUE);

                            if (errorCode == 0) {
                                // The activity finishes before the success toast is shown.
                                mActivity.finish();
                                LogManager.tS(mActivity, R.string.password_new_success);
                            } else if (errorCode == 10001) {
                                LogManager.tS(mActivity, R.string.error_10001);
                            } else if (errorCode == 11002) {
                                LogManager.tS(mActivity, R.string.error_11002);
                            } else if (errorCode == 11005) {
                                LogManager.tS(mActivity, R.string.error_11005);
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
