/*
 * Collects a username, password and expected date on the registration screen, checks them locally
 * and posts them as a userRegister action to api/userapp/login.jsp. onViewCreated wires the
 * header, the two click targets and a spinner dialog. onClick either opens a date picker that
 * writes a checked yyyy-MM-dd string into tvPreProductionPeriod, or calls post. post reads that
 * same text back, converts it to epoch seconds and keeps the pending request in the inherited
 * mCall. A success response is copied into a User and saved, and the activity is replaced by
 * MainActivity; every other outcome ends in a toast.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.User;
import a.b.c.fragment.BaseFragment;
import a.b.c.manager.DateManager;
import a.b.c.manager.IMEManager;
import a.b.c.manager.LogManager;
import a.b.c.manager.OkHttpManager;
import a.b.c.manager.UrlManager;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.MainActivity;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Built once in onViewCreated and shared by post and both network callbacks, which dismiss it
     * only if it is still showing.
     */
    private ProgressDialog progressDialog;
    private EditText etUsername;
    private EditText etPassword;
    /**
     * Holds the chosen date as yyyy-MM-dd text. It is both the picker's starting value and the
     * string post parses, so the two must keep that format.
     */
    private TextView tvPreProductionPeriod;

    /**
     * The arguments bundle is empty; nothing in this fragment reads it.
     */
    public static RegisterFragment newInstance() {

        Bundle args = new Bundle();

        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates into the inherited mRootView; the view returned is whatever
        // BaseFragment.onCreateView gives back.
        mRootView = inflater.inflate(R.layout.fragment_register, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The only header button is the cancel icon on the left, which finishes the whole host
        // activity rather than just this fragment.
        new HeaderManager()
                .init(mActivity)
                .title(mActivity.getString(R.string.register))
                .left0(
                        R.mipmap.default_cancel,
                        "",
                        new HeaderManager.HeaderCallback() {
                            @Override
                            public void callback(int index, HeaderManager headerManager) {
                                mActivity.finish();
                            }
                        }
                )
                .background(HeaderManager.CODE_STATUS_BAR, R.color.status_bar_in_light)
                .background(HeaderManager.CODE_TITLE_BAR, android.R.color.transparent)
                .textColor(HeaderManager.CODE_TITLE, getResources().getColor(R.color.textPrimary));

        etUsername = view.findViewById(R.id.et_username);
        etPassword = view.findViewById(R.id.et_password);
        tvPreProductionPeriod = view.findViewById(R.id.tv_pre_production_period);
        view.findViewById(R.id.tv_register).setOnClickListener(this);
        view.findViewById(R.id.layout_pre_production_period).setOnClickListener(this);

        // Outside touches are ignored, but the dialog stays cancelable by the back key, which
        // fires the cancel listener below.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.dialog_register_ing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // A back-key cancel of the spinner is routed to the inherited cancelCall.
                cancelCall();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register:
                post();
                break;
            case R.id.layout_pre_production_period:
                // The picker starts on tomorrow by default. month is held 1-based here and turned
                // back into the 0-based form DatePickerDialog expects when it is passed as month -
                // 1.
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.add(Calendar.DATE, +1);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int date = calendar.get(Calendar.DATE);
                String currentDate = tvPreProductionPeriod.getText().toString();
                // A date already chosen overrides the default. Text written by onDateSet splits on
                // '-' into year, 1-based month and day; fewer than three parts leave the tomorrow
                // default.
                if (!TextUtils.isEmpty(currentDate)) {
                    String[] dates = currentDate.split("-");
                    if (dates.length >= 3) {
                        year = Integer.parseInt(dates[0]);
                        month = Integer.parseInt(dates[1]);
                        date = Integer.parseInt(dates[2]);
                    }
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker's month is 0-based, so +1 gives the 1-based month in the
                        // stored string.
                        String date = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                        // Tomorrow is taken as the start of tomorrow's day: now plus 24 hours is
                        // formatted to yyyy-MM-dd and parsed back, so the time of day drops out.
                        long tomorrowDate = DateManager.timestamp(DateManager.string(System.currentTimeMillis() + 24 * 60 * 60 * 1000, "yyyy-MM-dd"), "yyyy-MM-dd");
                        long timestamp = DateManager.timestamp(date, "yyyy-MM-dd");
                        // Accepts only dates from the day after tomorrow up to 280 whole days past
                        // tomorrow. Example: with tomorrow as day T, picking T is refused because
                        // timestamp equals tomorrowDate. T+1 passes, T+280 gives 280 and passes,
                        // and T+281 gives 281 > 280 and is refused. A refused pick leaves the
                        // previous text unchanged.
                        if (timestamp <= tomorrowDate || ((timestamp - tomorrowDate) / (24 * 60 * 60 * 1000) > 280)) {
                            LogManager.tS(mActivity, mActivity.getString(R.string.pre_production_period_error));
                            return;
                        }
                        tvPreProductionPeriod.setText(date);
                    }
                }, year, month - 1, date);
                datePickerDialog.show();
                break;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast, so only one message
     * shows per tap. The spinner and request start only after every check passes.
     */
    private void post() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String expectDate = tvPreProductionPeriod.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            LogManager.tS(mActivity, mActivity.getString(R.string.login_text1));
            return;
        }

        // The username must pass one of the two LoginFragment checks; input that is neither a
        // mobile number nor an email is refused.
        if (!LoginFragment.isMobileNO(username) && !LoginFragment.isEmail(username)) {
            LogManager.tS(mActivity, getString(R.string.login_is_em));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            LogManager.tS(mActivity, mActivity.getString(R.string.please_input_password));
            return;
        }

        // The trimmed password must be 6 to 12 characters inclusive: 5 is refused, 6 and 12 pass,
        // and 13 is refused. Focus moves to the password field so it can be retyped.
        if (password.length() < 6 | password.length() > 12) {
            LogManager.tS(mActivity, mActivity.getString(R.string.register_hint_pwd));

            etPassword.setFocusable(true);
            etPassword.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(expectDate)) {
            LogManager.tS(mActivity, mActivity.getString(R.string.please_select_pre_production_period));
            return;
        }

        //close ime
        IMEManager.closeIME(etPassword);

        // The guard keeps repeat taps from calling show on a dialog that is already visible.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // The request is kept in the inherited mCall. expect_date is sent in seconds, so
        // DateManager's millisecond timestamp for the picker text is divided by 1000.
        mCall = UrlManager.okHttp(mActivity)
                .path("api/userapp/login.jsp")
                .action("userRegister")
                .put("username", username)
                .put("password", password)
                .put("expect_date", DateManager.timestamp(expectDate, "yyyy-MM-dd") / 1000L)
                .post(new OkHttpManager.Callback() {

                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        // Each callback first closes the spinner. A failure then picks its toast
                        // by whether the result reports a network.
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
                            // error_code defaults to Integer.MIN_VALUE, so a missing code never
                            // matches 0 or any listed code and falls through to the generic
                            // http_unknown toast, as a null JSON object does.
                            int errorCode = json.optInt("error_code", Integer.MIN_VALUE);
                            if (errorCode == 0) {
                                User user = new User(mActivity);
                                user.userId = json.optString("userid");
                                user.avatar = json.optString("mem_headpic");
                                user.username = json.optString("mem_username");
                                user.email = json.optString("mem_email");
                                user.mobile = json.optString("mem_mobile");
                                user.nickname = json.optString("mem_name");
                                // The server's times are in seconds, so both values are multiplied
                                // by 1000 to give milliseconds.
                                user.birthday = json.optLong("mem_birth", Long.MIN_VALUE) * 1000L;
                                user.expectDate = json.optLong("expect_date", Long.MIN_VALUE) * 1000L;
                                // Weight and height fall back to 55 and 155 when they are missing,
                                // and also when the server sends zero or a negative value. sex
                                // defaults to 2 only when it is absent.
                                int weight = json.optInt("mem_tizhong", 55);
                                user.weight = weight > 0 ? weight : 55;
                                int height = json.optInt("mem_shengao", 155);
                                user.height = height > 0 ? height : 155;
                                user.sex = json.optInt("mem_sex", 2);

                                // The app's own versionCode is stored with the user. If the
                                // package lookup fails, the field keeps whatever the User
                                // constructor set.
                                try {
                                    PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                                    user.versionCode = packageInfo.versionCode;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                // The user is saved before MainActivity starts. This activity is
                                // then finished so that back does not return to registration.
                                user.save();

                                mActivity.startActivity(new Intent(mActivity, MainActivity.class));
                                mActivity.finish();
                                LogManager.tS(mActivity, R.string.register_success);
                                return;
                            }
                            // Each listed non-zero code shows its own string resource and returns.
                            // Any other code skips all of them and ends on http_unknown.
                            if (errorCode == 10001) {
                                LogManager.tS(mActivity, R.string.error_10001);
                                return;
                            }
                            if (errorCode == 11003) {
                                LogManager.tS(mActivity, R.string.error_11003);
                                return;
                            }
                            if (errorCode == 11005) {
                                LogManager.tS(mActivity, R.string.error_11005);
                                return;
                            }
                            if (errorCode == 11018) {
                                LogManager.tS(mActivity, R.string.error_11018);
                                return;
                            }
                            if (errorCode == 11019) {
                                LogManager.tS(mActivity, R.string.error_11019);
                                return;
                            }
                        }
                        LogManager.tS(mActivity, R.string.http_unknown);
                    }
                });
    }
}
