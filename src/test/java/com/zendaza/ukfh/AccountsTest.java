/*
 * Drives ContainerActivity under Robolectric against one StubServer, which is started before the
 * first test and stopped after the last. Each test opens a screen with open(), fills fields with
 * type(), clicks, and then waits through TestSupport.waitFor for a toast or the next started
 * activity, because server replies arrive asynchronously. Accounts registered in one test stay on
 * the server for the rest of the class, so each test uses its own usernames. Robolectric starts no
 * activity on its own: the next screen's intent is taken from the shadow and opened explicitly.
 */
package com.zendaza.ukfh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import a.b.c.User;

import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.MainActivity;
import com.zendaza.ukfh.fragment.LoginFragment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** Start screen, welcome pager, log in, register, forgotten password; and their checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The account endpoint that register() and the direct server checks call without going through
     * the app.
     */
    private static final String LOGIN = "api/userapp/login.jsp";
    /**
     * Static, so every test in the class talks to the same server and sees the accounts earlier
     * tests created.
     */
    private static StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs once, before any test.
     */
    @BeforeClass
    public static void startServer() {
        server = StubServer.start(TestSupport.PORT);
    }

    @AfterClass
    public static void stopServer() {
        // Runs once, after the last test.
        server.stop();
    }

    @Test
    public void startScreenShowsWelcomeOnceThenLoginOrHome() throws Exception {
        // A launcher start with no EXTRA_FRAG shows AppStartFragment, which navigates after a 1500
        // ms delay.
        Activity start = launch();
        // The back key is consumed but does not cancel the pending navigation, as the later
        // idleFor shows.
        assertTrue(start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        // After only idle(), the 1500 ms delay has not elapsed, so nothing has started yet.
        assertNull(shadowOf(start).getNextStartedActivity());
        // Two seconds passes the 1.5 s delay; the stored versionCode is still below the installed
        // one, so the welcome pager opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ContainerActivity.FRAG_WELCOME, frag(shadowOf(start).getNextStartedActivity()));
        assertTrue(start.isFinishing());

        // This version's pager was seen and nobody is signed in: login.
        start = launch();
        // The first run saved the versionCode, and no user id is stored, so this start opens
        // login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ContainerActivity.FRAG_LOGIN, frag(shadowOf(start).getNextStartedActivity()));

        // With a user id stored, the third start opens the home screen.
        TestSupport.signIn("13800000001", "secret1", 100);
        start = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcomePagerShowsStartOnTheLastOfThreePages() throws Exception {
        // The pager is opened directly, without going through the start screen.
        Activity welcome = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_WELCOME));
        ViewPager pager = welcome.findViewById(R.id.viewPager);
        View start = welcome.findViewById(R.id.tv_start);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, start.getVisibility());
        // The order 1, 2, 0 checks that the start button appears on the last page and disappears
        // again when the pager leaves it; every page child must have an image.
        for (int page : new int[] {1, 2, 0}) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page == 2 ? View.VISIBLE : View.INVISIBLE, start.getVisibility());
            for (int i = 0; i < pager.getChildCount(); i++) {
                assertTrue(((ImageView) pager.getChildAt(i)).getDrawable() != null);
            }
        }
        // The loop ended on page 0, so the pager is moved back to the last page, where the start
        // button is visible.
        pager.setCurrentItem(2, false);
        start.performClick();
        // With nobody signed in, the start button leads to login and closes the pager.
        assertEquals(ContainerActivity.FRAG_LOGIN, frag(next(welcome)));
        assertTrue(welcome.isFinishing());

        // Once signed in, the same button leads to the home screen instead.
        TestSupport.signIn("13800000002", "secret1", 100);
        welcome = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_WELCOME));
        ((ViewPager) welcome.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        welcome.findViewById(R.id.tv_start).performClick();
        assertEquals(MainActivity.class.getName(), next(welcome).getComponent().getClassName());
    }

    @Test
    public void logInShowsServerRefusalsThenOpensHome() throws Exception {
        // The account exists only at the server, so the app learns everything about it from the
        // login reply.
        JSONObject account = register("mum@example.com", "secret1", 120);
        Activity login = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_LOGIN));
        type(login, R.id.et_username, "mum@example.com");
        type(login, R.id.et_password, "wrong12");
        // A wrong password for a known email is refused with error_11007.
        clickExpect(login, R.id.tv_login, R.string.error_11007);
        type(login, R.id.et_username, "13800000003");
        // The password is still the wrong one here, but the unknown mobile is refused with
        // error_11002.
        clickExpect(login, R.id.tv_login, R.string.error_11002);

        type(login, R.id.et_username, "mum@example.com");
        type(login, R.id.et_password, "secret1");
        login.findViewById(R.id.tv_login).performClick();
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        User user = new User(app);
        assertEquals(account.getString("userid"), user.userId);
        assertEquals("mum@example.com", user.email);
        // The server sends expect_date in seconds, and the stored user keeps it in milliseconds.
        assertEquals(account.getLong("expect_date") * 1000L, user.expectDate);
        // The stored user carries versionCode 1 after the login.
        assertEquals(1, user.versionCode);
    }

    @Test
    public void logInChecksTheFormBeforeSending() {
        // These cases show that the 139 and 185 prefixes are accepted, 154 and 184 are refused,
        // and ten digits are too short.
        assertTrue(LoginFragment.isMobileNO("13912345678"));
        assertTrue(LoginFragment.isMobileNO("18512345678"));
        assertFalse(LoginFragment.isMobileNO("15412345678"));
        assertFalse(LoginFragment.isMobileNO("18412345678"));
        assertFalse(LoginFragment.isMobileNO("1391234567"));
        // Dots, hyphens and underscores are allowed before the @, and so is a bracketed IP host; a
        // host without a dot, a one-letter ending or a space is refused.
        assertTrue(LoginFragment.isEmail("a.b-c_d@mail.example.com"));
        assertTrue(LoginFragment.isEmail("mum@[10.0.0.1]"));
        assertFalse(LoginFragment.isEmail("mum@example"));
        assertFalse(LoginFragment.isEmail("mum@example.c"));
        assertFalse(LoginFragment.isEmail("mum example@example.com"));

        Activity login = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_LOGIN));
        // With both fields empty, the form shows login_text1 before any request is sent.
        clickExpect(login, R.id.tv_login, R.string.login_text1);
        type(login, R.id.et_username, "mum");
        type(login, R.id.et_password, "secret1");
        // "mum" is neither a mobile number nor an email, so login_is_em is shown.
        clickExpect(login, R.id.tv_login, R.string.login_is_em);
        // Nothing was sent: the spinner shown while a request runs never appeared.
        assertNull(ShadowDialog.getLatestDialog());
        type(login, R.id.et_username, "13912345678");
        type(login, R.id.et_password, "");
        // An empty password is caught before its length is checked.
        clickExpect(login, R.id.tv_login, R.string.please_input_password);
        type(login, R.id.et_password, "12345");
        // A five-character password is refused.
        clickExpect(login, R.id.tv_login, R.string.register_hint_pwd);
        // Thirteen characters is too long and gets the same message; "secret1" (seven characters)
        // passes elsewhere.
        type(login, R.id.et_password, "1234567890123");
        clickExpect(login, R.id.tv_login, R.string.register_hint_pwd);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void registerRefusesAPastDueDateThenOpensHome() throws Exception {
        Activity cancelled = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_REGISTER));
        // The header's left button closes the register screen.
        cancelled.findViewById(R.id.header_left0).performClick();
        assertTrue(cancelled.isFinishing());

        Activity register = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_REGISTER));
        type(register, R.id.et_username, "new@example.com");
        type(register, R.id.et_password, "secret1");
        // Registering without a due date stops at please_select_pre_production_period.
        clickExpect(register, R.id.tv_register, R.string.please_select_pre_production_period);
        // A date three days in the past shows the error toast and leaves the field empty.
        pickDueDate(register, LocalDate.now().minusDays(3));
        assertEquals(app.getString(R.string.pre_production_period_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", dueDate(register));

        LocalDate due = LocalDate.now().plusDays(100);
        pickDueDate(register, due);
        // An accepted date is shown in LocalDate's yyyy-MM-dd form.
        assertEquals(due.toString(), dueDate(register));
        register.findViewById(R.id.tv_register).performClick();
        assertEquals(MainActivity.class.getName(), next(register).getComponent().getClassName());
        // The app stores local midnight of the chosen day in milliseconds under EXPECT_DATE.
        long dueMs = due.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(dueMs, PreferenceManager.getDefaultSharedPreferences(app).getLong("EXPECT_DATE", 0));
        assertEquals("new@example.com", new User(app).username);
        JSONObject atServer = TestSupport.call(LOGIN, "action", "checkUserLogin", "username", "new@example.com",
                "password", "secret1");
        // The server received the same instant in seconds.
        assertEquals(dueMs / 1000L, atServer.getLong("expect_date"));
    }

    @Test
    public void dueDateMustBeAfterTomorrowAndWithin280DaysOfIt() {
        Activity register = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_REGISTER));
        LocalDate today = LocalDate.now();
        // Tomorrow is not accepted, and the field stays empty.
        pickDueDate(register, today.plusDays(1));
        assertEquals("", dueDate(register));
        pickDueDate(register, today.plusDays(2));
        // Today + 2 is the earliest date that the checks here show being accepted.
        assertEquals(today.plusDays(2).toString(), dueDate(register));
        // Today + 290 is refused with the toast, and the previously accepted date stays in the
        // field.
        pickDueDate(register, today.plusDays(290));
        assertEquals(app.getString(R.string.pre_production_period_error), ShadowToast.getTextOfLatestToast());
        assertEquals(today.plusDays(2).toString(), dueDate(register));
        // Today + 281 (tomorrow plus 280 days) is still accepted.
        pickDueDate(register, today.plusDays(281));
        assertEquals(today.plusDays(281).toString(), dueDate(register));
    }

    @Test
    public void forgottenPasswordIsResetWithTheCodeSentToTheMobile() throws Exception {
        register("13700000005", "oldpass1", 100);
        Activity login = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_LOGIN));
        login.findViewById(R.id.tv_forget).performClick();
        // The "forgot password" link's intent is opened as the screen that asks for the mobile
        // number or email.
        Activity ask = open(next(login));
        type(ask, R.id.et_username, "13700000005");
        ask.findViewById(R.id.tv_next).performClick();
        Intent toCode = next(ask);
        assertEquals(ContainerActivity.FRAG_SECURITY_CODE, frag(toCode));
        // The asking screen closes once the code screen is started.
        assertTrue(ask.isFinishing());

        // The resend view starts disabled while a code request is running.
        Activity enter = open(toCode);
        TextView resend = enter.findViewById(R.id.tv_security_code);
        assertFalse(resend.isEnabled());
        // Digits in the resend view show that the countdown is running, so the server has been
        // asked for a code.
        TestSupport.waitFor("the resend countdown", () -> resend.getText().toString().matches("\\d+"));
        String code = server.lastCode("13700000005");
        // The wrong code is chosen so that it always differs from the real one: 111111 if the real
        // code is 000000, otherwise 000000.
        type(enter, R.id.et_security_code, code.equals("000000") ? "111111" : "000000");
        clickExpect(enter, R.id.tv_next, R.string.error_11006);
        type(enter, R.id.et_security_code, code);
        enter.findViewById(R.id.tv_next).performClick();

        // The right code opens the screen for setting a new password.
        Activity reset = open(next(enter));
        type(reset, R.id.et_password_new, "newpass1");
        type(reset, R.id.et_password_new_again, "newpass1");
        clickExpect(reset, R.id.tv_complete, R.string.password_new_success);
        assertTrue(reset.isFinishing());
        // error_code 0 from a direct login shows that the server now accepts the new password.
        assertEquals(0, TestSupport.call(LOGIN, "action", "checkUserLogin", "username", "13700000005",
                "password", "newpass1").getInt("error_code"));
    }

    @Test
    public void accountRefusalsShowTheirMessages() throws Exception {
        register("13600000001", "secret1", 100);
        Activity register = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_REGISTER));
        type(register, R.id.et_username, "13600000001");
        type(register, R.id.et_password, "secret1");
        pickDueDate(register, LocalDate.now().plusDays(100));
        // Registering a mobile that already exists is refused with error_11003.
        clickExpect(register, R.id.tv_register, R.string.error_11003);

        // The code screen is opened directly for a mobile that was never registered, and entering
        // a code is refused with error_11002.
        Activity enter = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_SECURITY_CODE)
                .putExtra("ARG_USERNAME_TYPE", 0).putExtra("ARG_USERNAME", "13600000002"));
        type(enter, R.id.et_security_code, "123456");
        clickExpect(enter, R.id.tv_next, R.string.error_11002);

        // Resetting the password for an unknown user id is refused with error_11002.
        Activity reset = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_MODIFY_PASSWORD)
                .putExtra("ARG_USER_ID", "999"));
        type(reset, R.id.et_password_new, "newpass1");
        type(reset, R.id.et_password_new_again, "newpass1");
        clickExpect(reset, R.id.tv_complete, R.string.error_11002);
    }

    @Test
    public void codeRequestRefusalsShowTheirMessages() throws Exception {
        register("13600000003", "secret1", 100);
        Activity ask = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_MOBILE_EMAIL));
        type(ask, R.id.et_username, "13600000004");
        // A well-formed but unregistered mobile is refused by the server with error_11004.
        clickExpect(ask, R.id.tv_next, R.string.error_11004);
        // Any 11 characters pass the mobile check on the phone; the server refuses them.
        type(ask, R.id.et_username, "abcdefghijk");
        // The same asking screen stays open after each refusal, so it is reused.
        clickExpect(ask, R.id.tv_next, R.string.error_10006);

        // A second asking screen makes the first successful request and moves on to the code
        // screen.
        Activity first = open(ContainerActivity.newIntent(app, ContainerActivity.FRAG_MOBILE_EMAIL));
        type(first, R.id.et_username, "13600000003");
        first.findViewById(R.id.tv_next).performClick();
        Activity enter = open(next(first));
        type(ask, R.id.et_username, "13600000003");
        // Asking again right away for the same mobile, on the first screen, is refused with
        // error_10004.
        clickExpect(ask, R.id.tv_next, R.string.error_10004);
        // Five wrong codes are each refused with error_11006.
        for (int i = 0; i < 5; i++) {
            type(enter, R.id.et_security_code, "abc");
            clickExpect(enter, R.id.tv_next, R.string.error_11006);
        }
        // After those five wrong codes, a further request for the same mobile is refused with
        // error_11025.
        clickExpect(ask, R.id.tv_next, R.string.error_11025);

        // After header_right0 is clicked, an unregistered email is refused with error_11015.
        ask.findViewById(R.id.header_right0).performClick();
        type(ask, R.id.et_username, "nobody@example.com");
        clickExpect(ask, R.id.tv_next, R.string.error_11015);
    }

    /** Registers the account at the server only, as another phone would have. */
    private static JSONObject register(String username, String password, int daysAhead) throws Exception {
        // The due date is sent as local midnight in epoch seconds, the unit the app's own
        // registration sends.
        long expect = LocalDate.now().plusDays(daysAhead).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        return TestSupport.call(LOGIN, "action", "userRegister", "username", username, "password", password,
                "expect_date", String.valueOf(expect));
    }

    /** The launcher's intent: ContainerActivity with no extras. */
    private Activity launch() {
        // With no EXTRA_FRAG, ContainerActivity shows the start screen, as a tap on the launcher
        // icon would.
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, ContainerActivity.class));
    }

    private static Activity open(Intent intent) {
        // setup() runs create, start and resume, so the views exist when the test reads them.
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    private static int frag(Intent intent) {
        // Every screen opened this way must be ContainerActivity; the method returns -1 when
        // EXTRA_FRAG is missing.
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra(ContainerActivity.EXTRA_FRAG, -1);
    }

    /** Waits for the screen the activity starts next (after the server's reply, if any). */
    private static Intent next(Activity activity) {
        // getNextStartedActivity consumes the intent, so the one found is kept in this holder,
        // which the lambda is allowed to assign.
        Intent[] started = new Intent[1];
        TestSupport.waitFor("the next screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and waits for the message, shown at once or on the server's reply. */
    private void clickExpect(Activity activity, int id, int message) {
        // Clearing the toasts first keeps an earlier toast with the same text from satisfying the
        // wait.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        String expected = app.getString(message);
        TestSupport.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the due-date picker and sets the date. */
    private static void pickDueDate(Activity register, LocalDate date) {
        ShadowToast.reset();
        // Clicking the due-date row opens a DatePickerDialog, which is taken as the latest dialog.
        register.findViewById(R.id.layout_pre_production_period).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, while LocalDate months start at 1.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the posted work, so the toast or the field text is updated before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dueDate(Activity register) {
        // Returns the due date as shown, or "" when no date has been accepted.
        return ((TextView) register.findViewById(R.id.tv_pre_production_period)).getText().toString();
    }
}
