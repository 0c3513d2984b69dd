/*
 * Shows and edits the member's profile: nickname, account, birthday, expected delivery date,
 * weight, height, mobile and email. When the view is created it fills the rows from the locally
 * stored User, then asks the server for fresh member info; on success it stores that data locally
 * and redraws the rows. Tapping a row opens an edit dialog or date picker that changes only the
 * in-memory user and that row's text. Nothing reaches the server until the header's Save action
 * posts the edited fields; a successful reply is stored and the host activity closes. Mobile and
 * email are changed on a separate screen whose result returns through onActivityResult.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.User;
import a.b.c.fragment.AbsContentFragment;
import a.b.c.manager.DateManager;
import a.b.c.manager.IMEManager;
import a.b.c.manager.LogManager;
import a.b.c.manager.OkHttpManager;
import a.b.c.manager.UrlManager;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The fragment is its own click listener for every editable row, so a single onClick dispatches on
 * the tapped view's id.
 */
public class PersonInfoFragment extends AbsContentFragment implements View.OnClickListener {
    private TextView tvNickname;
    private TextView tvAccount;
    private TextView tvBirth;
    private TextView tvPreProductionPeriod;
    private TextView tvPregnancyWight;
    private TextView tvPregnancyHeight;
    private TextView tvMobile;
    private TextView tvEmail;

    /**
     * Loaded from local storage in onViewCreated and shared by every handler. Edits change it in
     * place, and both server replies overwrite its fields and persist it with save().
     */
    private User user;

    /**
     * The arguments bundle is empty: the fragment takes all its data from User and the server, not
     * from arguments.
     */
    public static PersonInfoFragment newInstance() {
        Bundle args = new Bundle();

        PersonInfoFragment fragment = new PersonInfoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout goes to the base class through mRootView rather than being returned
        // here. The value returned is whatever the base onCreateView gives back.
        mRootView = inflater.inflate(R.layout.fragment_person_info, container, false);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be built before the rows are filled below and before getUser(), which sends
        // user.userId.
        user = new User(mActivity);

        // The Save callback uses progressDialog, which is created further down in this method.
        // That order works because the callback can only run on a tap after onViewCreated has
        // returned.
        new HeaderManager().init(mActivity, view)
                .title(mActivity.getString(R.string.person_info))
                .right0(0, mActivity.getString(R.string.save), new HeaderManager.HeaderCallback() {
                    @Override
                    public void callback(int index, HeaderManager headerManager) {
                        save();
                    }
                });

        tvNickname = view.findViewById(R.id.tv_nickname);
        tvAccount = view.findViewById(R.id.tv_account);
        tvBirth = view.findViewById(R.id.tv_birth);
        tvPreProductionPeriod = view.findViewById(R.id.tv_pre_production_period);
        tvPregnancyWight = view.findViewById(R.id.tv_pregnancy_wight);
        tvPregnancyHeight = view.findViewById(R.id.tv_pregnancy_height);
        tvMobile = view.findViewById(R.id.tv_mobile);
        tvEmail = view.findViewById(R.id.tv_email);

        // Cached values fill the screen while the server request is in flight, and parseUser later
        // redraws these same rows. Dates are held in milliseconds and shown as yyyy-MM-dd, the
        // format the date handlers in onClick split back into numbers.
        tvNickname.setText(user.nickname);
        tvAccount.setText(user.username);
        tvBirth.setText(DateManager.string(user.birthday, "yyyy-MM-dd"));
        tvPreProductionPeriod.setText(DateManager.string(user.expectDate, "yyyy-MM-dd"));
        tvPregnancyWight.setText(String.valueOf(user.weight));
        tvPregnancyHeight.setText(String.valueOf(user.height));
        tvMobile.setText(user.mobile);
        tvEmail.setText(user.email);

        view.findViewById(R.id.layout_nickname).setOnClickListener(this);
        view.findViewById(R.id.layout_birth).setOnClickListener(this);
        view.findViewById(R.id.layout_pre_production_period).setOnClickListener(this);
        view.findViewById(R.id.layout_pregnancy_wight).setOnClickListener(this);
        view.findViewById(R.id.layout_pregnancy_height).setOnClickListener(this);
        view.findViewById(R.id.layout_mobile).setOnClickListener(this);
        view.findViewById(R.id.layout_email).setOnClickListener(this);
        view.findViewById(R.id.layout_modify_password).setOnClickListener(this);

        hideLoading();

        // Shown only by save(), and dismissed at the start of both of its callbacks.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.dialog_login_ing));
        progressDialog.setCanceledOnTouchOutside(false);

        // Runs last, so its reply always finds the row views already bound.
        getUser();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.layout_nickname) {
            // The nickname dialog inflates a one-field layout; the new value is checked against
            // the row's current text.
            View layout = mActivity.getLayoutInflater().inflate(R.layout.layout_edittext, null);
            final EditText editText = layout.findViewById(R.id.editText);
            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.modify_nickname)
                    .setView(layout)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the in-memory user and the row change here. The server gets the
                            // new name only when Save is tapped.
                            user.nickname = editText.getText().toString();

                            tvNickname.setText(user.nickname);
                        }
                    })
                    .create();

            // Captured once, so the watcher can keep confirm disabled while the text still equals
            // the starting value.
            final String preStr = tvNickname.getText().toString();
            if (!TextUtils.isEmpty(preStr)) {
                // This setText runs before the watcher is attached, so prefilling does not trigger
                // the enable check.
                editText.setText(preStr);
                editText.setSelection(preStr.length());
            }

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String curStr = editText.getText().toString();

                    // getButton can return null before the dialog is shown, hence the null check.
                    Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        // Confirm is enabled only for non-empty text that differs from the start.
                        // Starting from "Amy", typing "Amy2" enables it; deleting back to "Amy" or
                        // clearing the field disables it.
                        if (!curStr.equals(preStr) && curStr.length() > 0) {
                            positiveButton.setEnabled(true);
                        } else {
                            positiveButton.setEnabled(false);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            alertDialog.show();
            // The dialog's buttons exist only after show(), so confirm is disabled here, after
            // showing. The prefilled text equals preStr, so confirm must start disabled.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            IMEManager.openIME(editText);
        } else if (id == R.id.layout_birth) {
            String birthday = tvBirth.getText().toString();

            // Used when the row is empty or not in three dash-separated parts; otherwise the row's
            // yyyy-MM-dd text is split into year, month and day.
            int year = 1990, month = 1, day = 1;
            if (!TextUtils.isEmpty(birthday)) {
                String[] array = birthday.split("-");
                if (array.length >= 3) {
                    year = Integer.parseInt(array[0]);
                    month = Integer.parseInt(array[1]);
                    day = Integer.parseInt(array[2]);
                }
            }

            // DatePickerDialog takes a zero-based month, so the one-based month parsed from the
            // text is passed as month - 1 below.
            DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // The picker's zero-based month goes back to one-based here, so January is
                    // written as 01.
                    String formatStr = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                    // Formatting now as yyyy-MM-dd and parsing it back gives midnight at the start
                    // of today. The comparison below is then between two calendar days, not
                    // against the current time of day.
                    long currentTime = DateManager.timestamp(DateManager.string(System.currentTimeMillis(), "yyyy-MM-dd"), "yyyy-MM-dd");
                    long birthdayTime = DateManager.timestamp(formatStr, "yyyy-MM-dd");
                    // A birthday after today shows an error toast and changes nothing; picking
                    // today itself is accepted.
                    if (birthdayTime > currentTime) {
                        LogManager.tS(mActivity, mActivity.getString(R.string.birth_error));
                    } else {
                        user.birthday = birthdayTime;
                        tvBirth.setText(formatStr);
                    }
                }
            }, year, month - 1, day);

            datePickerDialog.show();
        } else if (id == R.id.layout_pre_production_period) {
            // With no stored date, the picker opens on tomorrow.
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);

            String productionPeriod = tvPreProductionPeriod.getText().toString();
            if (!TextUtils.isEmpty(productionPeriod)) {
                String[] array = productionPeriod.split("-");
                if (array.length >= 3) {
                    year = Integer.parseInt(array[0]);
                    month = Integer.parseInt(array[1]);
                    day = Integer.parseInt(array[2]);
                }
            }

            DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    String formatStr = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                    // Midnight at the start of tomorrow. 24 * 60 * 60 * 1000 is 86,400,000, which
                    // fits in an int, so the constant cannot overflow before it is added to the
                    // long.
                    long currentTime = DateManager.timestamp(DateManager.string(System.currentTimeMillis() + 24 * 60 * 60 * 1000, "yyyy-MM-dd"), "yyyy-MM-dd");
                    long productionTime = DateManager.timestamp(formatStr, "yyyy-MM-dd");
                    // Whole days from tomorrow to the picked day, with integer division dropping
                    // any remainder.
                    long interval = (productionTime - currentTime) / (24 * 60 * 60 * 1000);
                    // Accepted dates run from two to 281 days after today. Picking tomorrow gives
                    // productionTime equal to currentTime and is rejected. Picking 282 days ahead
                    // gives an interval of 281, which is over 280 and is also rejected.
                    if (productionTime <= currentTime || interval > 280) {
                        LogManager.tS(mActivity, mActivity.getString(R.string.pre_production_period_error));
                    } else {
                        user.expectDate = productionTime;
                        tvPreProductionPeriod.setText(formatStr);
                    }
                }
            }, year, month - 1, day);

            datePickerDialog.show();
        } else if (id == R.id.layout_pregnancy_wight) {
            // The weight dialog uses the same one-field layout, restricted to numeric input.
            View layout = mActivity.getLayoutInflater().inflate(R.layout.layout_edittext, null);
            final EditText editText = layout.findViewById(R.id.editText);
            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.modify_pregnancy_wight)
                    .setView(layout)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirm is enabled only when the text parses to 1 through 199, so
                            // this parse always sees a valid number.
                            user.weight = Integer.parseInt(editText.getText().toString());

                            tvPregnancyWight.setText(String.valueOf(user.weight));
                        }
                    })
                    .create();

            // LengthFilter caps input at three characters, and the DigitsKeyListener filter drops
            // anything that is not a digit. Typed values therefore stay between 0 and 999.
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(3),
                    DigitsKeyListener.getInstance()
            });
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

            final String preStr = tvPregnancyWight.getText().toString();
            if (!TextUtils.isEmpty(preStr)) {
                editText.setText(preStr);
                editText.setSelection(preStr.length());
            }

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        // The button is disabled first and re-enabled only when every check below
                        // passes. Empty or invalid text therefore always leaves it off.
                        positiveButton.setEnabled(false);

                        String curStr = editText.getText().toString();
                        if (!TextUtils.isEmpty(curStr)) {
                            try {
                                int weight = Integer.parseInt(curStr);
                                // With a starting value of 55: typing 60 enables confirm, while
                                // 55, 0 and 250 leave it disabled.
                                if (!curStr.equals(preStr) && weight > 0 && weight < 200) {
                                    positiveButton.setEnabled(true);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            IMEManager.openIME(editText);
        } else if (id == R.id.layout_pregnancy_height) {
            // The height dialog mirrors the weight dialog, with its own title and range check.
            View layout = mActivity.getLayoutInflater().inflate(R.layout.layout_edittext, null);
            final EditText editText = layout.findViewById(R.id.editText);
            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.modify_pregnancy_height)
                    .setView(layout)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            user.height = Integer.parseInt(editText.getText().toString());

                            tvPregnancyHeight.setText(String.valueOf(user.height));
                        }
                    })
                    .create();

            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(3),
                    DigitsKeyListener.getInstance()
            });
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

            final String preStr = tvPregnancyHeight.getText().toString();
            if (!TextUtils.isEmpty(preStr)) {
                editText.setText(preStr);
                editText.setSelection(preStr.length());
            }

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setEnabled(false);

                        String curStr = editText.getText().toString();
                        if (!TextUtils.isEmpty(curStr)) {
                            try {
                                int height = Integer.parseInt(curStr);
                                // Heights from 1 through 249 that differ from the starting value
                                // enable confirm, so 250 and 0 are refused.
                                if (!curStr.equals(preStr) && height > 0 && height < 250) {
                                    positiveButton.setEnabled(true);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            IMEManager.openIME(editText);
        } else if (id == R.id.layout_mobile) {
            // Mobile is changed on a separate screen, opened in its new-mobile mode with an empty
            // old username.
            Intent intent = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_CHANGE_MOBILE_EMAIL);
            intent.putExtra("ARG_SHOW_TYPE", ChangeMobileEmailFragment.TYPE_MOBILE_NEW);
            intent.putExtra("ARG_OLD_USERNAME", "");
            // The request is started on the host activity, not on the fragment, so its result
            // lands in the activity's onActivityResult. This fragment sees it only if the activity
            // passes it on.
            mActivity.startActivityForResult(intent, REQ_MODIFY_MOBILE);
        } else if (id == R.id.layout_email) {
            Intent intent = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_CHANGE_MOBILE_EMAIL);
            intent.putExtra("ARG_SHOW_TYPE", ChangeMobileEmailFragment.TYPE_EMAIL_NEW);
            intent.putExtra("ARG_OLD_USERNAME", "");
            mActivity.startActivityForResult(intent, REQ_MODIFY_EMAIL);
        } else if (id == R.id.layout_modify_password) {
            mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_MODIFY_PASS));
        }
    }

    /**
     * Request codes that onActivityResult uses to tell a returning mobile change from an email
     * change.
     */
    public static final int REQ_MODIFY_MOBILE = 100;
    public static final int REQ_MODIFY_EMAIL = 101;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and results without data leave the rows untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_MODIFY_MOBILE) {
                if (data != null) {
                    String username = data.getStringExtra("ARG_USERNAME");
                    tvMobile.setText(username);
                    // Only the row and the default shared preferences are updated. The in-memory
                    // user keeps its old mobile, and save() sends neither mobile nor email.
                    PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("MOBILE", username).apply();
                }
            } else if (requestCode == REQ_MODIFY_EMAIL) {
                if (data != null) {
                    String username = data.getStringExtra("ARG_USERNAME");
                    tvEmail.setText(username);
                    PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("EMAIL", username).apply();
                }
            }
        }
    }

    private void getUser() {
        // Asks the server for member info for the stored userid; the returned call handle replaces
        // mCall.
        mCall = UrlManager.okHttp(mActivity).path("api/userapp/login.jsp")
                .action("getMemberInfo")
                .put("userid", user.userId)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        // The failure callback tells a request failure with network access apart
                        // from having no network, and toasts a different message for each.
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        // A reply body that does not yield a JSON object gets the generic
                        // unknown-error toast.
                        JSONObject object = result.jsonObject(false);
                        if (object != null) {
                            parseUser(object);
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }
                });
    }

    private void parseUser(JSONObject object) {
        // A missing error_code defaults to Integer.MIN_VALUE, which matches none of the codes
        // below and falls into the unknown-error branch.
        int errorCode = object.optInt("error_code", Integer.MIN_VALUE);
        if (errorCode == 0) {
            user.userId = object.optString("userid");
            user.avatar = object.optString("mem_headpic");
            user.username = object.optString("mem_username");
            user.email = object.optString("mem_email");
            user.mobile = object.optString("mem_mobile");
            user.nickname = object.optString("mem_name");
            // The server sends seconds, and they are multiplied by 1000 here to give the
            // milliseconds used by DateManager and the date handlers.
            user.birthday = object.optLong("mem_birth", Long.MIN_VALUE) * 1000;
            user.expectDate = object.optLong("expect_date", Long.MIN_VALUE) * 1000;
            // A missing or non-positive weight becomes 55, and height below falls back to 155 the
            // same way; a returned weight of 0, for example, is stored as 55.
            int weight = object.optInt("mem_tizhong", 55);
            user.weight = weight > 0 ? weight : 55;
            int height = object.optInt("mem_shengao", 155);
            user.height = height > 0 ? height : 155;
            user.sex = object.optInt("mem_sex", 2);

            // The fresh values are persisted before the rows are redrawn from the same user
            // object.
            user.save();

            tvNickname.setText(user.nickname);
            tvAccount.setText(user.username);
            tvBirth.setText(DateManager.string(user.birthday, "yyyy-MM-dd"));
            tvPreProductionPeriod.setText(DateManager.string(user.expectDate, "yyyy-MM-dd"));
            tvPregnancyWight.setText(String.valueOf(user.weight));
            tvPregnancyHeight.setText(String.valueOf(user.height));
            tvMobile.setText(user.mobile);
            tvEmail.setText(user.email);
        } else if (errorCode == 11002) {
            LogManager.tS(mActivity, R.string.error_11002);
        } else if (errorCode == 11007) {
            LogManager.tS(mActivity, R.string.error_11007);
        } else if (errorCode == 11018) {
            LogManager.tS(mActivity, R.string.error_11018);
        } else {
            LogManager.tS(mActivity, R.string.http_unknown);
        }
    }

    /**
     * Created in onViewCreated, so save() relies on the view having been created first.
     */
    private ProgressDialog progressDialog;

    private void save() {
        // The isShowing check stops a second tap on Save from showing the dialog again while a
        // request is pending.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Dates go back to the server as seconds, the milliseconds divided by 1000 and cast to
        // int. Mobile and email are not part of this request.
        mCall = UrlManager.okHttp(mActivity).path("api/userapp/login.jsp")
                .action("memberInfoEdit")
                .put("userid", user.userId)
                .put("mem_name", user.nickname)
                .put("mem_birth", (int) (user.birthday / 1000))
                .put("expect_date", (int) (user.expectDate / 1000))
                .put("mem_weight", user.weight)
                .put("mem_height", user.height)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        // The spinner is dismissed before any toast, on both the failure and the
                        // success path.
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

                        JSONObject object = result.jsonObject(false);
                        if (object != null) {
                            parse(object);
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }
                });
    }

    /**
     * Handles the edit reply. Its field mapping matches parseUser, but its fallbacks differ and
     * success ends the screen instead of redrawing it.
     */
    private void parse(JSONObject object) {
        int errorCode = object.optInt("error_code", Integer.MIN_VALUE);
        if (errorCode == 0) {
            user.userId = object.optString("userid");
            user.avatar = object.optString("mem_headpic");
            user.username = object.optString("mem_username");
            user.email = object.optString("mem_email");
            user.mobile = object.optString("mem_mobile");
            user.nickname = object.optString("mem_name");
            user.birthday = object.optLong("mem_birth", Long.MIN_VALUE) * 1000;
            user.expectDate = object.optLong("expect_date", Long.MIN_VALUE) * 1000;
            // A missing weight or height falls back to 50 or 160 here, with no check for
            // non-positive values.
            user.weight = object.optInt("mem_tizhong", 50);
            user.height = object.optInt("mem_shengao", 160);
            user.sex = object.optInt("mem_sex", 2);

            user.save();

            // After a successful edit the new values are persisted and the host activity is
            // closed.
            mActivity.finish();
        } else if (errorCode == 11022) {
            LogManager.tS(mActivity, R.string.error_11022);
        } else if (errorCode == 11021) {
            LogManager.tS(mActivity, R.string.error_11021);
        } else if (errorCode == 11002) {
            LogManager.tS(mActivity, R.string.error_11002);
        } else if (errorCode == 11007) {
            LogManager.tS(mActivity, R.string.error_11007);
        } else if (errorCode == 11018) {
            LogManager.tS(mActivity, R.string.error_11018);
        } else {
            LogManager.tS(mActivity, R.string.http_unknown);
        }
    }
}
