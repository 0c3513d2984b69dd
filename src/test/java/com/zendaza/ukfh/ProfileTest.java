package com.zendaza.ukfh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.WebpageView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Profile menu (code 101), about (code 103), guide and tips pages (WebpageView). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static Activity launch(Intent intent) {
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /** Taps a row of the profile menu and returns what it starts. */
    private static Intent tap(Activity mine, int row) {
        mine.findViewById(row).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap yields the intent that
        // tap started.
        return shadowOf(mine).getNextStartedActivity();
    }

    /** Checks a WebpageView intent and that its asset page exists. */
    private void assertPage(Intent intent, String page, int title) throws Exception {
        assertEquals(WebpageView.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///android_asset/" + page, intent.getStringExtra(WebpageView.EXTRA_URL));
        assertEquals(app.getString(title), intent.getStringExtra(WebpageView.EXTRA_TITLE));
        try (InputStream in = app.getAssets().open(page)) {
            // open throws for a missing asset, and read() returns -1 for an empty one, so either
            // case fails the test.
            assertTrue(in.read() >= 0);
        }
    }

    @Test
    public void menuRowsOpenTheirScreens() throws Exception {
        Activity mine = launch(ContainerActivity.newIntent(app, ContainerActivity.FRAG_MINE));

        assertEquals(ContainerActivity.FRAG_PERSON_INFO,
                tap(mine, R.id.layout_person_info).getIntExtra(ContainerActivity.EXTRA_FRAG, -1));
        assertPage(tap(mine, R.id.layout_guide), "taixin_find_en.html", R.string.use_guide);
        assertPage(tap(mine, R.id.layout_tips), "taiyu_tips_en.html", R.string.small_tips_title);
        assertEquals(ContainerActivity.FRAG_ABOUT, tap(mine, R.id.layout_about).getIntExtra(ContainerActivity.EXTRA_FRAG, -1));
        assertEquals(ContainerActivity.FRAG_SETTINGS,
                tap(mine, R.id.layout_settings).getIntExtra(ContainerActivity.EXTRA_FRAG, -1));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleOpensChinesePages() throws Exception {
        Activity mine = launch(ContainerActivity.newIntent(app, ContainerActivity.FRAG_MINE));

        assertPage(tap(mine, R.id.layout_guide), "taixin_find.html", R.string.use_guide);
        assertPage(tap(mine, R.id.layout_tips), "taiyu_tips.html", R.string.small_tips_title);
    }

    /** About shows the app's version and the bound device's firmware version, or "None" without one. */
    @Test
    public void aboutShowsAppAndDeviceVersions() {
        Activity mine = launch(ContainerActivity.newIntent(app, ContainerActivity.FRAG_MINE));
        Intent about = tap(mine, R.id.layout_about);

        Activity first = launch(about);
        assertEquals("1.0", ((TextView) first.findViewById(R.id.tv_app_version)).getText().toString());
        // With no DEVICE_VERSION stored, the device version reads as the none string.
        assertEquals(app.getString(R.string.none), ((TextView) first.findViewById(R.id.tv_device_version)).getText());

        // commit writes synchronously, and a new screen is launched because the first one read the
        // value when it was created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEVICE_VERSION", "1.2").commit();
        Activity second = launch(about);
        assertEquals("1.2", ((TextView) second.findViewById(R.id.tv_device_version)).getText().toString());
    }

    /**
     * The guide page loads its asset; a link in it loads the next page, and the bar's back,
     * refresh, forward and home buttons (android:onClick) drive the WebView. Robolectric's WebView
     * loads nothing itself: the test plays the engine's part (history entries and progress reports).
     * A link is loaded as written; a key other than back leaves the page open.
     */
    @Test
    public void guidePageNavigates() throws Exception {
        Activity mine = launch(ContainerActivity.newIntent(app, ContainerActivity.FRAG_MINE));
        Intent guide = tap(mine, R.id.layout_guide);
        WebpageView page = Robolectric.buildActivity(WebpageView.class, guide).setup().get();
        String home = "file:///android_asset/taixin_find_en.html";
        String next = "file:///android_asset/taiyu_tips_en.html?q=a%2Bb+c%26d";

        WebView web = page.findViewById(R.id.webview);
        ShadowWebView engine = shadowOf(web);
        assertEquals(home, engine.getLastLoadedUrl());
        assertEquals(app.getString(R.string.use_guide), ((TextView) page.findViewById(R.id.header_title)).getText());
        // The home entry goes in first, so after the link the history holds two entries and going
        // back is possible.
        engine.pushEntryToHistory(home);

        // Called directly, as the engine would call it when a link is tapped; the page then loads
        // the URL unchanged.
        engine.getWebViewClient().shouldOverrideUrlLoading(web, next);
        assertEquals(next, engine.getLastLoadedUrl());
        engine.pushEntryToHistory(next);
        engine.getWebChromeClient().onProgressChanged(web, 50);
        engine.getWebChromeClient().onProgressChanged(web, 100);
        // After a full load of the newest entry there is nothing ahead of it, so forward is off.
        assertFalse(page.findViewById(R.id.web_ib_forward).isEnabled());

        press(page, R.id.web_ib_refresh);
        assertEquals(1, engine.getReloadInvocations());
        press(page, R.id.web_ib_back);
        assertEquals(1, engine.getGoBackInvocations());
        // Another full-progress report after going back; press then requires forward to be
        // enabled.
        engine.getWebChromeClient().onProgressChanged(web, 100);
        press(page, R.id.web_ib_forward);
        assertEquals(1, engine.getGoForwardInvocations());
        // Home loads the start page again.
        press(page, R.id.web_ib_home);
        assertEquals(home, engine.getLastLoadedUrl());
        page.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(page.isFinishing());
    }

    /** A tap on an enabled button of the bar. */
    private static void press(Activity page, int id) {
        View button = page.findViewById(id);
        // performClick runs the handler even on a disabled view, so this check is what tests the
        // bar's state.
        assertTrue(button.isEnabled());
        button.performClick();
    }
}
