/*
 * Shows a screen where the user enters a verification code for the username passed in its
 * arguments, with a countdown that blocks asking for another code. On view creation it reads the
 * username, and closes the activity if it is empty. Otherwise it builds the header and the
 * progress dialog and starts the 60-second countdown at once. Tapping the code label calls get(),
 * which asks the server for a new code and restarts the countdown when the reply's type flag is
 * true. Tapping next calls post(), which submits the code and, on error_code 0, opens the
 * password-change screen with the returned user id. timer() must only run after tvSecurityCode is
 * bound.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SecurityCodeFragment extends BaseFragment implements View.OnClickListener {

    public static final int TYPE_USERNAME_MOBILE = 0;
    public static final int TYPE_USERNAME_EMAIL = 1;
    public static final String ARG_USERNAME = "ARG_USERNAME";
    public static final String ARG_USERNAME_TYPE = "ARG_USERNAME_TYPE";
    private EditText etSecurityCode;
    private TextView tvSecurityCode;
    /**
     * Seconds left before another code may be requested: each tick lowers it by one, and it is
     * reset to 60 when it reaches 0.
     */
    private int count = 60;
    private int type;
    private String username;
    /**
     * The running countdown, replaced by each timer() call and cancelled either when count reaches
     * 0 or in onDestroy.
     */
    private Timer timer;
    private ProgressDialog progressDialog;

    public SecurityCodeFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle should carry ARG_USERNAME, since onViewCreated closes the screen when it is
     * missing or empty.
     */
    public static SecurityCodeFragment newInstance(Bundle arg) {
        SecurityCodeFragment fragment = new SecurityCodeFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_security_code, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        username = getArguments().getString(ARG_USERNAME);
        // Without a username there is nothing to send a code for, so the activity is closed and
        // setup stops before any view is bound.
        if (TextUtils.isEmpty(username)) {
            mActivity.finish();
            return;
        }

        // Header with a cancel icon on the left that closes the activity, a light status bar
        // colour, a transparent title bar and primary-coloured title text.
        new HeaderManager()
                .init(mActivity)
                .title(mActivity.getString(R.string.input_security_code))
                .left0(R.mipmap.default_cancel, "", new HeaderManager.HeaderCallback() {
                    @Override
                    public void callback(int i, HeaderManager headerManager) {
                        mActivity.finish();
                    }
                })
                .background(HeaderManager.CODE_STATUS_BAR, R.color.status_bar_in_light)
                .background(HeaderManager.CODE_TITLE_BAR, android.R.color.transparent)
                .textColor(HeaderManager.CODE_TITLE, getResources().getColor(R.color.textPrimary));

        etSecurityCode = view.findViewById(R.id.et_security_code);
        tvSecurityCode = view.findViewById(R.id.tv_security_code);

        view.findViewById(R.id.tv_next).setOnClickListener(this);
        view.findViewById(R.id.tv_security_code).setOnClickListener(this);

        // One spinner dialog reused for every submit; touching outside does not dismiss it, and
        // cancelling it, for example with back, calls cancelCall().
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.dialog_validate_security_code_ing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelCall();
            }
        });

        // The countdown starts as soon as the screen opens, so the code label stays disabled for
        // the first 60 seconds.
        timer();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_security_code) {
            get();
        } else if (view.getId() == R.id.tv_next) {
            post();
        }
    }

    /**
     * Requests a new code for the username with opt 2. The label is disabled first so repeated
     * taps can't send several requests. Both callbacks enable it again, and on success timer()
     * disables it once more when the reply's type flag is true.
     */
    private void get() {
        tvSecurityCode.setEnabled(false);
        mCall = UrlManager.okHttp(mActivity)
                .path("api/userapp/login.jsp")
                .action("getverify")
                .put("mobile", username)
                .put("opt", 2)
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        tvSecurityCode.setEnabled(true);
                        LogManager.tS(mActivity, R.string.http_unknown);
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        // A null object means the body could not be read as JSON. A reply whose
                        // type flag is false or absent leaves the label enabled and shows no
                        // message.
                        JSONObject json = result.jsonObject(false);
                        tvSecurityCode.setEnabled(true);
                        if (json != null) {
                            if (json.optBoolean("type", false)) {
                                timer();
                            }
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }
                });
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
     * Starts a countdown that ticks once a second after a one-second delay; each tick is posted
     * through mHandler rather than run on the Timer's own thread. Starting from 60, the label
     * shows 59, 58 and so on down to 1. On the 60th tick the timer stops, count goes back to 60
     * and the label is enabled again with its original text.
     */
    private void timer() {
        tvSecurityCode.setEnabled(false);
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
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
     * Submits the entered code with the username as mem_mobile. An empty field shows a prompt and
     * sends nothing. The keyboard is closed and the dialog shown before the request, and both
     * callbacks dismiss the dialog first so it does not stay up after a reply.
     */
    private void post() {
        String code = etSecurityCode.getText().toString();
        if (TextUtils.isEmpty(code)) {
            LogManager.tS(mActivity, getString(R.string.please_input_security_code));
            return;
        }

        IMEManager.closeIME(etSecurityCode);

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        mCall = UrlManager.okHttp(mActivity)
                .path("api/userapp/login.jsp")
                .action("getPasswordMobile")
                .put("mem_mobile", username)
                .put("verify", code)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // hasNetwork() chooses between a general request-failure message and a
                        // no-network message.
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
                            // A missing error_code becomes Integer.MIN_VALUE, so it falls through
                            // to the unknown-error message instead of counting as success (0); the
                            // codes 10001, 11002 and 11006 each show their own string.
                            int errorCode = json.optInt("error_code", Integer.MIN_VALUE);
                            if (errorCode == 0) {
                                // The userid from the reply, or an empty string if it is absent,
                                // is passed to the password-change screen under ARG_USER_ID, and
                                // this screen is then finished.
                                Intent intent = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_MODIFY_PASSWORD);
                                intent.putExtra("ARG_USER_ID", json.optString("userid", ""));
                                mActivity.startActivity(intent);

                                mActivity.finish();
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
