/*
 * Drives person info and the screens it opens under Robolectric, against a stub server that each
 * test starts fresh. Most tests sign in through TestSupport, seed the profile on the server and
 * launch ContainerActivity with a fragment code, then wait for the asynchronous load before
 * touching any row. The helpers open a row's dialog, confirm it or pick a date, and idle the main
 * looper so the work each dialog posts has run before the assertions. Results are read back from
 * the server, from new User(app) and from the rows. The JVM default time zone is swapped to UTC in
 * setUp and restored in tearDown.
 */
package com.zendaza.ukfh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import a.b.c.User;

import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.MainActivity;
import com.zendaza.ukfh.fragment.ChangeMobileEmailFragment;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * Person info (code 102) and its limits, change of e-mail (code 105) back to person info, change
 * of password (code 7). Days are counted in UTC, so no daylight-saving change shifts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonInfoTest {

    private static final String LOGIN = "api/userapp/login.jsp";

    private StubServer server;
    /**
     * Holds the previous default zone so tearDown can restore it; without this, later tests in the
     * same JVM would run in UTC.
     */
    private TimeZone zone;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // Set before any screen opens, so that LocalDate.now() here and the epoch-second
        // conversions the assertions use count days the same way.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = StubServer.start(TestSupport.PORT);
    }

    @After
    public void tearDown() {
        // Some tests stop the server and start a new one, reassigning the field, so this stops
        // whichever server is current.
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Signs in, gives the account the name Ann and weight 58 on the server, opens person info as the profile menu does. */
    private Activity openPersonInfo(String username) throws Exception {
        User user = TestSupport.signIn(username, "secret1", 100);
        // mem_birth 0 is the epoch, which the birthday row shows as 1970-01-01. expect_date is
        // converted from the user's milliseconds to seconds, e.g. 1,000,000,000,000 ms becomes
        // 1,000,000,000.
        TestSupport.call(LOGIN, "action", "memberInfoEdit", "userid", user.userId, "mem_name", "Ann", "mem_birth", "0",
                "expect_date", String.valueOf(user.expectDate / 1000), "mem_weight", "58", "mem_height", "160");
        Activity info = launch(ContainerActivity.newIntent(app, ContainerActivity.FRAG_PERSON_INFO));
        // The profile arrives asynchronously. Waiting until the nickname reads Ann means the rows
        // hold the server's values before a test edits or checks them.
        TestSupport.waitFor("the profile from the server", () -> text(info, R.id.tv_nickname).equals("Ann"));
        return info;
    }

    private static Activity launch(Intent intent) {
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a row's edit dialog and types the text; returns whether its confirm button is enabled. */
    private static boolean type(Activity info, int row, String value) {
        info.findViewById(row).performClick();
        // The row's click shows its dialog at once, so the latest dialog is the one just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(value);
        // Read after setText, so the state reflects the dialog's check of the new text, not the
        // old one.
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm posted to the main thread, so the row shows the new value when the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the date in a row's date dialog; returns the toast it gave, or null. */
    private static String pick(Activity info, int row, LocalDate date) {
        // Cleared first so that a toast from an earlier pick is not returned; a null result means
        // the date was accepted without a message.
        ShadowToast.reset();
        info.findViewById(row).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based while LocalDate months run 1..12, so 5 March is set as
        // updateDate(year, 2, 5).
        dialog.getDatePicker().updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void editsProfileAndSavesIt() throws Exception {
        Activity info = openPersonInfo("ann@example.com");
        // The row shows the weight 58 seeded on the server.
        assertEquals("58", text(info, R.id.tv_pregnancy_wight));

        assertTrue(type(info, R.id.layout_nickname, "Anna"));
        confirm();
        // Due 200 days from today, which makes today day 80 of 280 on the home screen.
        LocalDate due = LocalDate.now().plusDays(200);
        pick(info, R.id.layout_pre_production_period, due);
        assertTrue(type(info, R.id.layout_pregnancy_wight, "60"));
        confirm();
        assertEquals("Anna", text(info, R.id.tv_nickname));
        assertEquals(due.toString(), text(info, R.id.tv_pre_production_period));
        assertEquals("60", text(info, R.id.tv_pregnancy_wight));

        // The right header item saves the profile; the screen finishes only once the server
        // accepts.
        info.findViewById(R.id.header_right0).performClick();
        TestSupport.waitFor("the server to accept", info::isFinishing);

        JSONObject saved = TestSupport.call(LOGIN, "action", "getMemberInfo", "userid", new User(app).userId);
        assertEquals("Anna", saved.getString("mem_name"));
        // The weight is sent as mem_weight but read back under mem_tizhong.
        assertEquals(60, saved.getInt("mem_tizhong"));
        // The due date is stored as epoch seconds at UTC midnight of that day, e.g. 1970-01-02
        // would be 86,400.
        assertEquals(due.atStartOfDay().toEpochSecond(ZoneOffset.UTC), saved.getLong("expect_date"));
        assertEquals("Anna", new User(app).nickname);
        // Day 80 of 280: the home title shows the new week.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 80 days = 11 × 7 + 3, hence 11 weeks 3 days.
        assertEquals("11 weeks 3 days", ((TextView) home.findViewById(R.id.header_title)).getText().toString());
    }

    /**
     * Birthday not in the future; due date after tomorrow and at most 280 days after it; weight
     * 1..199 and height 1..249, three digits, changed; nickname not empty.
     */
    @Test
    public void dialogsKeepDatesAndNumbersWithinLimits() throws Exception {
        Activity info = openPersonInfo("limits@example.com");
        LocalDate today = LocalDate.now();

        // A birthday tomorrow is refused with a toast, and the row keeps the epoch date seeded by
        // mem_birth 0.
        assertEquals(app.getString(R.string.birth_error), pick(info, R.id.layout_birth, today.plusDays(1)));
        assertEquals("1970-01-01", text(info, R.id.tv_birth));
        pick(info, R.id.layout_birth, today);
        assertEquals(today.toString(), text(info, R.id.tv_birth));

        String dueError = app.getString(R.string.pre_production_period_error);
        // Kept so the test can show that refused picks leave the row unchanged.
        String due = text(info, R.id.tv_pre_production_period);
        assertEquals(dueError, pick(info, R.id.layout_pre_production_period, today.plusDays(1)));
        // Tomorrow and today + 282 are refused, while today + 2 and today + 281 (tomorrow + 280)
        // are accepted: these are the two edges of the allowed range.
        assertEquals(dueError, pick(info, R.id.layout_pre_production_period, today.plusDays(282)));
        assertEquals(due, text(info, R.id.tv_pre_production_period));
        pick(info, R.id.layout_pre_production_period, today.plusDays(2));
        assertEquals(today.plusDays(2).toString(), text(info, R.id.tv_pre_production_period));
        pick(info, R.id.layout_pre_production_period, today.plusDays(281));
        assertEquals(today.plusDays(281).toString(), text(info, R.id.tv_pre_production_period));

        // 58 is the current weight, and an unchanged value keeps confirm disabled.
        assertFalse(type(info, R.id.layout_pregnancy_wight, "58"));
        assertFalse(type(info, R.id.layout_pregnancy_wight, "0"));
        assertFalse(type(info, R.id.layout_pregnancy_wight, "200"));
        assertTrue(type(info, R.id.layout_pregnancy_wight, "1"));
        // 1999 is accepted and ends up as 199, the three-digit limit dropping the last digit.
        assertTrue(type(info, R.id.layout_pregnancy_wight, "1999"));
        confirm();
        assertEquals("199", text(info, R.id.tv_pregnancy_wight));
        assertFalse(type(info, R.id.layout_pregnancy_height, "250"));
        assertTrue(type(info, R.id.layout_pregnancy_height, "249"));
        // An empty nickname keeps confirm disabled.
        assertFalse(type(info, R.id.layout_nickname, ""));
    }

    /** Save closes the screen only when the server accepts: an account the server no longer knows stays open. */
    @Test
    public void saveStaysOpenWhenServerRefuses() throws Exception {
        // Signing in leaves a stored user; the restarted server no longer knows the account, so
        // both the load and the save are refused.
        TestSupport.signIn("gone@example.com", "secret1", 100);
        server.stop();
        server = StubServer.start(TestSupport.PORT);
        Activity info = launch(ContainerActivity.newIntent(app, ContainerActivity.FRAG_PERSON_INFO));
        String unknown = app.getString(R.string.error_11002);
        TestSupport.waitFor("the load to fail", () -> unknown.equals(ShadowToast.getTextOfLatestToast()));

        // Cleared so that the toast from the failed load cannot satisfy the wait for the failed
        // save.
        ShadowToast.reset();
        info.findViewById(R.id.header_right0).performClick();
        TestSupport.waitFor("the save to fail", () -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(info.isFinishing());
    }

    /** A new e-mail with its code; the result goes back to person info, which shows and stores it. */
    @Test
    public void changesEmailWithCode() throws Exception {
        Activity info = openPersonInfo("old@example.com");
        info.findViewById(R.id.layout_email).performClick();
        // Person info starts the change screen for a result. Robolectric records the intent
        // without launching it, so the test launches it by hand below.
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(ContainerActivity.FRAG_CHANGE_MOBILE_EMAIL, request.intent.getIntExtra(ContainerActivity.EXTRA_FRAG, -1));
        assertEquals(ChangeMobileEmailFragment.TYPE_EMAIL_NEW, request.intent.getIntExtra("ARG_SHOW_TYPE", -1));
        Activity change = launch(request.intent);
        assertEquals(app.getString(R.string.change_email_new_title), text(change, R.id.header_title));

        EditText email = change.findViewById(R.id.et_username);
        // In new-e-mail mode the field takes e-mail addresses.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType());
        email.setText("new@example.com");
        TextView getCode = change.findViewById(R.id.tv_security_code);
        getCode.performClick();
        TestSupport.waitFor("the resend countdown", () -> getCode.getText().toString().equals("59"));
        // The code button stays disabled while the resend countdown runs.
        assertFalse(getCode.isEnabled());

        // The stub server keeps the last code it issued for each address.
        String code = server.lastCode("new@example.com");
        EditText codeField = change.findViewById(R.id.et_security_code);
        // Picks a code that is sure to differ from the real one.
        codeField.setText(code.equals("111111") ? "222222" : "111111");
        change.findViewById(R.id.tv_next_save).performClick();
        String wrong = app.getString(R.string.error_11006);
        TestSupport.waitFor("the wrong code", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code shows error_11006 and keeps the change screen open.
        assertFalse(change.isFinishing());
        codeField.setText(code);
        change.findViewById(R.id.tv_next_save).performClick();
        TestSupport.waitFor("the binding", change::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // Hands the change screen's result to person info, as the framework would on return, so
        // that its result handler updates the row and the stored user.
        shadowOf(info).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(change).getResultIntent());
        assertEquals("new@example.com", text(info, R.id.tv_email));
        assertEquals("new@example.com", new User(app).email);
        assertEquals("new@example.com", TestSupport.call(LOGIN, "action", "getMemberInfo", "userid",
                new User(app).userId).getString("mem_email"));

        // The countdown's Timer outlives the screen and would post into the next tests: stop it.
        Field timer = ChangeMobileEmailFragment.class.getDeclaredField("timer");
        // The field is private, so it is made accessible before it is read from the fragment found
        // under its tag.
        timer.setAccessible(true);
        ((Timer) timer.get(((AppCompatActivity) change).getSupportFragmentManager()
                .findFragmentByTag("ChangeMobileEmailFragment"))).cancel();
    }

    /** When the code request fails, the code button can be tapped again. */
    @Test
    public void codeButtonComesBackWhenTheRequestFails() throws Exception {
        Activity info = openPersonInfo("down@example.com");
        info.findViewById(R.id.layout_email).performClick();
        Activity change = launch(shadowOf(info).getNextStartedActivityForResult().intent);
        // Stopped only after the change screen is open, so that only the code request fails.
        server.stop();
        ((EditText) change.findViewById(R.id.et_username)).setText("new2@example.com");
        TextView getCode = change.findViewById(R.id.tv_security_code);
        getCode.performClick();
        // The button is disabled as soon as it is clicked, before any reply.
        assertFalse(getCode.isEnabled());
        String failed = app.getString(R.string.http_request_failure);
        TestSupport.waitFor("the failure", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(getCode.isEnabled());
        // Restarted so tearDown has a running server to stop.
        server = StubServer.start(TestSupport.PORT);
    }

    /** The new password typed twice; a wrong old one keeps the screen; then the new one logs in. */
    @Test
    public void changesPassword() throws Exception {
        Activity info = openPersonInfo("pass@example.com");
        info.findViewById(R.id.layout_modify_password).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(ContainerActivity.FRAG_MODIFY_PASS, intent.getIntExtra(ContainerActivity.EXTRA_FRAG, -1));
        Activity pass = launch(intent);
        EditText old = pass.findViewById(R.id.et_pwd_old);
        EditText confirm = pass.findViewById(R.id.et_pwd_new_confirm);

        old.setText("wrong1");
        ((EditText) pass.findViewById(R.id.et_pwd_new)).setText("secret2");
        // A confirmation that differs from the new password is refused at once with hy_err_121030,
        // with no request made, so no wait is needed.
        confirm.setText("secret3");
        pass.findViewById(R.id.tv_confirm).performClick();
        assertEquals(app.getString(R.string.hy_err_121030), ShadowToast.getTextOfLatestToast());
        confirm.setText("secret2");
        pass.findViewById(R.id.tv_confirm).performClick();
        String wrong = app.getString(R.string.error_11007);
        TestSupport.waitFor("the wrong old password", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        // A wrong old password shows error_11007 and keeps the screen open.
        assertFalse(pass.isFinishing());

        old.setText("secret1");
        pass.findViewById(R.id.tv_confirm).performClick();
        // The spinner shows while the request runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        TestSupport.waitFor("the change", pass::isFinishing);
        // error_code 0 means the new password now logs in on the server.
        assertEquals(0, TestSupport.call(LOGIN, "action", "checkUserLogin", "username", "pass@example.com",
                "password", "secret2").getInt("error_code"));
    }
}
