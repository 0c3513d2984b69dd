/*
 * Validates a username and password and posts them to the login endpoint. The username must match
 * the mobile or the email pattern, and the password must be 6 to 12 characters. When error_code is
 * 0, it clears the cache and the default shared preferences, then parse() saves the returned
 * profile as the User. It then opens MainActivity and finishes this activity. Known error codes
 * and other failures each show a toast; the register and forgot-password entries open other
 * container fragments.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.User;
import a.b.c.fragment.BaseFragment;
import a.b.c.manager.FileManager;
import a.b.c.manager.IMEManager;
import a.b.c.manager.LogManager;
import a.b.c.manager.OkHttpManager;
import a.b.c.manager.UrlManager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    private EditText etUsername;
    private EditText etPassword;
    private ProgressDialog progressDialog;

    public static LoginFragment newInstance() {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_login, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new HeaderManager().initOther(mActivity, view).background(
            HeaderManager.CODE_STATUS_BAR, R.color.status_bar_in_light
        );

        etUsername = view.findViewById(R.id.et_username);
        etPassword = view.findViewById(R.id.et_password);
        view.findViewById(R.id.tv_login).setOnClickListener(this);
        view.findViewById(R.id.tv_register).setOnClickListener(this);
        view.findViewById(R.id.tv_forget).setOnClickListener(this);

        // 进度条
        progressDialog = new ProgressDialog(mActivity);
        //设置进度条风格，风格为圆形，旋转的
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.dialog_login_ing));
        // Touching outside does not dismiss the spinner, but a back-press cancel still aborts the
        // request through cancelCall().
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCall();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tv_login: {
                post();
                break;
            }
            case R.id.tv_register: {
                mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_REGISTER));
                break;
            }
            case R.id.tv_forget: {
                mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_MOBILE_EMAIL));
                break;
            }
        }
    }

    private void post(){
        // Both fields are trimmed, so surrounding spaces never count toward the emptiness or
        // length checks.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Each failed check shows a toast, moves focus to the offending field and returns before
        // any request is made.
        if(TextUtils.isEmpty(username)){
            LogManager.tS(mActivity, mActivity.getString(R.string.login_text1));
            etUsername.setFocusable(true);
            etUsername.requestFocus();
            return;
        } else if(!isMobileNO(username) && !isEmail(username)){
            LogManager.tS(mActivity, getString(R.string.login_is_em));
            etUsername.setFocusable(true);
            etUsername.requestFocus();
            return;
        }

        if(TextUtils.isEmpty(password)){
            LogManager.tS(mActivity, mActivity.getString(R.string.please_input_password));
            etPassword.setFocusable(true);
            etPassword.requestFocus();
            return;
        } else if(password.length() < 6 | password.length() > 12){
            LogManager.tS(mActivity, mActivity.getString(R.string.register_hint_pwd));
            etPassword.setFocusable(true);
            etPassword.requestFocus();
            return;
        }

        // 关闭输入法
        IMEManager.closeIME(etPassword);

        if(!progressDialog.isShowing()){
            progressDialog.show();
        }

        // The call is stored in mCall so cancelling the dialog can abort it.
        mCall = UrlManager.okHttp(mActivity)
            .path("api/userapp/login.jsp")
            .action("checkUserLogin")
            .put("username", username)
            .put("password", password)
            .post(new OkHttpManager.Callback() {
                @Override
                public void failure(OkHttpManager.Result result) throws Exception {
                    // The spinner is dismissed on both failure and success before any message is
                    // shown.
                    if(progressDialog.isShowing()){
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
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }

                    JSONObject jsonObject = result.jsonObject(false);
                    if(jsonObject != null){
                        // Only a successful login clears the cache directory and every default
                        // shared preference, before parse() saves the new user.
                        if(jsonObject.optInt("error_code", Integer.MIN_VALUE) == 0){
                            FileManager.deleteFiles(mActivity.getCacheDir());
                            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().clear().apply();
                        }

                        // parse() runs for every non-null response, so error codes are reported
                        // there and not here.
                        parse(jsonObject);
                    }else{
                        LogManager.tS(mActivity, R.string.http_unknown);
                    }
                }
            });
    }

    private void parse(JSONObject data) {
        // A missing error_code reads as Integer.MIN_VALUE and so falls through to the generic
        // unknown-error message.
        int error_code = data.optInt("error_code", Integer.MIN_VALUE);
        if(error_code == 0){
            User user = new User(mActivity);
            user.userId = data.optString("userid");
            user.avatar = data.optString("mem_headpic");
            user.username = data.optString("mem_username");
            user.email = data.optString("mem_email");
            user.mobile = data.optString("mem_mobile");
            user.nickname = data.optString("mem_name");
            // The server sends these dates in seconds; multiplying by 1000 stores milliseconds.
            user.birthday = data.optLong("mem_birth", Long.MIN_VALUE)*1000L;
            user.expectDate = data.optLong("expect_date", Long.MIN_VALUE)*1000L;
            int weight = data.optInt("mem_tizhong", 55);
            // Missing, zero or negative weight and height fall back to 55 and 155.
            user.weight = weight > 0 ? weight : 55;
            int height = data.optInt("mem_shengao", 155);
            user.height = height > 0 ? height : 155;
            user.sex = data.optInt("mem_sex", 2);
            try {
                // If the package lookup fails, versionCode keeps whatever value User already held.
                user.versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The user is saved before MainActivity starts; finishing afterwards removes the login
            // screen from the back stack.
            user.save();

            mActivity.startActivity(new Intent(mActivity, MainActivity.class));
            mActivity.finish();

        } else if(error_code == 11002){
            LogManager.tS(mActivity, R.string.error_11002);
            return;

        } else if(error_code == 11007){
            LogManager.tS(mActivity, R.string.error_11007);
            return;

        } else if(error_code == 11018){
            LogManager.tS(mActivity, R.string.error_11018);
            return;

        } else {
            LogManager.tS(mActivity, R.string.http_unknown);
            return;

        }
    }

    /**
     * Requires exactly eleven characters: a three-character prefix from groups starting 13, 15 or
     * 18, then eight digits. The pattern is compiled on every call.
     */
    public static boolean isMobileNO(String mobiles) {
        Pattern p = Pattern
            .compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);

        return m.matches();
    }

    /**
     * The local part allows letters, digits, underscore, hyphen and dot. The domain is either one
     * or more dotted labels, or a bracket followed by three dotted groups of 1 to 3 digits. It
     * ends in 2 to 4 letters or 1 to 3 digits, with an optional closing bracket.
     */
    public static boolean isEmail(String string) {
        String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(string);

        return m.matches();
    }
}
