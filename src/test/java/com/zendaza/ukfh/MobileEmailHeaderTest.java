/*
 * Checks that the right header item on the mobile or e-mail entry screen switches the input mode,
 * clears the field and sets hints, all under Robolectric against a stub server. The test registers
 * an account on that server, launches ContainerActivity on the mobile or e-mail fragment, switches
 * to e-mail and submits an address. It then reads the intent that opens the security-code screen,
 * and switches back. The server is stopped in finally, so its port is freed even when an assertion
 * fails.
 */
package com.zendaza.ukfh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zendaza.ukfh.activity.ContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/** On the mobile or e-mail screen (code 4) the right header item switches the mode and relabels itself. */
@RunWith(RobolectricTestRunner.class)
public class MobileEmailHeaderTest {

    @Test
    public void rightHeaderItemSwitchesModeAndRelabelsItself() throws Exception {
        StubServer server = StubServer.start(TestSupport.PORT);
        try {
            Context app = RuntimeEnvironment.getApplication();
            // expect_date is in seconds: the current time in milliseconds divided by 1000, plus
            // 8,640,000 seconds (100 × 86,400), which is 100 days ahead.
            TestSupport.call("api/userapp/login.jsp", "action", "userRegister", "username", "mode@example.com",
                    "password", "secret1", "expect_date", String.valueOf(System.currentTimeMillis() / 1000 + 8640000));
            Activity screen = Robolectric.buildActivity(ContainerActivity.class,
                    ContainerActivity.newIntent(app, ContainerActivity.FRAG_MOBILE_EMAIL)).setup().get();
            TextView right = screen.findViewById(R.id.header_right0);
            EditText field = screen.findViewById(R.id.et_username);
            // The screen opens in mobile mode, so the label offers the other mode.
            assertEquals(app.getString(R.string.email_address), right.getText().toString());

            // Text typed before switching must be cleared by the switch, as the empty-text check
            // after the click shows.
            field.setText("138");
            right.performClick();
            assertEquals(app.getString(R.string.mobile_number), right.getText().toString());
            assertEquals(app.getString(R.string.email_hint), field.getHint().toString());
            assertEquals("", field.getText().toString());

            // In e-mail mode an address is accepted and sent on as an e-mail (type 1).
            field.setText("mode@example.com");
            screen.findViewById(R.id.tv_next).performClick();
            // The screen finishes only after the code request returns, so once it is finishing the
            // started intent can be read.
            TestSupport.waitFor("the code request", screen::isFinishing);
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(ContainerActivity.FRAG_SECURITY_CODE, next.getIntExtra(ContainerActivity.EXTRA_FRAG, -1));
            assertEquals(1, next.getIntExtra("ARG_USERNAME_TYPE", -1));
            assertEquals("mode@example.com", next.getStringExtra("ARG_USERNAME"));

            // Switching back restores mobile mode: the label offers e-mail again and the hint
            // becomes the mobile one.
            right.performClick();
            assertEquals(app.getString(R.string.email_address), right.getText().toString());
            assertEquals(app.getString(R.string.moblie_hint), field.getHint().toString());
        } finally {
            server.stop();
        }
    }
}
