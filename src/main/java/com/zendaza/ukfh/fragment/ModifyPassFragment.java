/*
 * Changes the logged-in user's password by sending the old password and a confirmed new one to the
 * server. onViewCreated reads the user id from a User built on the activity and closes the screen
 * if the id is empty. Otherwise it wires the confirm button, the header and a cancellable spinner.
 * Tapping confirm runs post(), which checks the three fields in order and stops at the first that
 * fails. It then sends a memberSetPwd POST whose callback closes the activity on success or toasts
 * a message chosen by error_code.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.User;
import a.b.c.fragment.BaseFragment;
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
import android.widget.TextView;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;

import org.json.JSONObject;

public class ModifyPassFragment extends BaseFragment implements View.OnClickListener {

    //请求的userid
    private String userId;

    private EditText etPassOld;
    private EditText etPassNew;
    private EditText etPassNewConfirm;

    private TextView tvConfirm;

    /**
     * Built once in onViewCreated and shared by post() and both request callbacks.
     */
    private ProgressDialog dialog;

    public static ModifyPassFragment newInstance() {
        Bundle args = new Bundle();
        ModifyPassFragment fragment = new ModifyPassFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates into the inherited mRootView, which onViewCreated later uses for its
        // findViewById lookups, then returns what BaseFragment.onCreateView yields.
        mRootView = inflater.inflate(R.layout.fragment_modify_pass, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // When the id from User is empty, the activity finishes and the rest of setup is skipped,
        // so the fields and dialog stay null.
        User user = new User(mActivity);
        userId = user.userId;

        if (TextUtils.isEmpty(userId)) {
            mActivity.finish();
            return;
        }

        etPassOld = mRootView.findViewById(R.id.et_pwd_old);
        etPassNew = mRootView.findViewById(R.id.et_pwd_new);
        etPassNewConfirm = mRootView.findViewById(R.id.et_pwd_new_confirm);

        tvConfirm = mRootView.findViewById(R.id.tv_confirm);
        tvConfirm.setOnClickListener(this);

        HeaderManager headerManager = new HeaderManager();
        headerManager.init(mActivity)
                .title(mActivity.getString(R.string.modify_password))
                .left0(R.mipmap.default_cancel, "", new HeaderManager.HeaderCallback() {
                    @Override
                    public void callback(int callbackTag, HeaderManager headerManager) {
                        mActivity.finish();
                    }
                })
                .background(HeaderManager.CODE_STATUS_BAR, R.color.status_bar_in_light)
                .background(HeaderManager.CODE_TITLE_BAR, android.R.color.transparent)
                .textColor(HeaderManager.CODE_TITLE, getResources().getColor(R.color.textPrimary));

        dialog = new ProgressDialog(mActivity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.dialog_password_new_ing));
        dialog.setCanceledOnTouchOutside(false);
        // Touching outside cannot dismiss the spinner; cancelling it calls the inherited
        // cancelCall.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCall();
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_confirm:
                post();
                break;
        }
    }

    /**
     * Checks the old, new and confirmation fields in that order and sends the request only when
     * all pass. Each failure toasts, moves focus to the offending field and returns.
     */
    private void post() {
        // All three values are trimmed, so leading and trailing spaces are neither counted nor
        // sent. For example, "  abc123 " becomes "abc123", six characters, and passes.
        final String password_old = etPassOld.getText().toString().trim();
        final String password_new = etPassNew.getText().toString().trim();
        final String password_new_confirm = etPassNewConfirm.getText().toString().trim();

        if (TextUtils.isEmpty(password_old)) {
            LogManager.tS(mActivity, getString(R.string.modify_pwd_old));
            etPassOld.setFocusable(true);
            etPassOld.requestFocus();
            return;
        }

        // Lengths 6 to 12 inclusive are accepted, so 5 or 13 characters fail. The
        // non-short-circuit | evaluates both comparisons but gives the same result as ||.
        if (password_old.length() < 6 | password_old.length() > 12) {
            LogManager.tS(mActivity, mActivity.getString(R.string.register_hint_pwd));
            etPassOld.setFocusable(true);
            etPassOld.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password_new)) {
            LogManager.tS(mActivity, getString(R.string.modify_pwd_new));
            etPassNew.setFocusable(true);
            etPassNew.requestFocus();
            return;
        }

        if (password_new.length() < 6 | password_new.length() > 12) {
            LogManager.tS(mActivity, mActivity.getString(R.string.register_hint_pwd));
            etPassNew.setFocusable(true);
            etPassNew.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password_new_confirm)) {
            LogManager.tS(mActivity, getString(R.string.modify_pwd_new_confirm));
            etPassNewConfirm.setFocusable(true);
            etPassNewConfirm.requestFocus();
            return;
        }

        if (password_new_confirm.length() < 6 | password_new_confirm.length() > 12) {
            LogManager.tS(mActivity, mActivity.getString(R.string.register_hint_pwd));
            etPassNewConfirm.setFocusable(true);
            etPassNewConfirm.requestFocus();
            return;
        }

        // Both values are already trimmed, so this is an exact, case-sensitive comparison of the
        // new password and its confirmation.
        if (!password_new.toString().trim().equals(password_new_confirm.toString().trim())) {
            LogManager.tS(mActivity, mActivity.getString(R.string.hy_err_121030));
            return;
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }

        // The confirmation value is sent as password. It equals password_new once the check above
        // has passed.
        mCall = UrlManager.okHttp(mActivity)
                .path("api/userapp/login.jsp")
                .action("memberSetPwd")
                .put("userid", userId)
                .put("password_old", password_old)
                .put("password", password_new_confirm)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(final OkHttpManager.Result result) throws Exception {

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // A null parse result, or a missing error_code read as Integer.MIN_VALUE,
                        // ends in the http_unknown message.
                        JSONObject responseJSON = result.jsonObject(false);
                        if (responseJSON != null) {

                            int errorCode = responseJSON.optInt("error_code", Integer.MIN_VALUE);

                            if (errorCode == 0) {
                                // The activity is finished before the success toast is shown with
                                // mActivity as its context.
                                mActivity.finish();
                                LogManager.tS(mActivity, R.string.password_new_success);
                            } else if (errorCode == 10001) {
                                LogManager.tS(mActivity, R.string.error_10001);
                            } else if (errorCode == 11002) {
                                LogManager.tS(mActivity, R.string.error_11002);
                            } else if (errorCode == 11005) {
                                LogManager.tS(mActivity, R.string.error_11005);
                            } else if (errorCode == 11007) {
                                LogManager.tS(mActivity, R.string.error_11007);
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
