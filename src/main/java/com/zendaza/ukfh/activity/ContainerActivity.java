/*
 * Hosts one screen at a time, chosen by the integer code a caller puts in the launching intent.
 * newIntent builds that intent. onCreate sets the container layout, then reload reads the code,
 * builds the matching fragment, copies any extras that screen needs into its argument bundle and
 * hands it to showContent. The code is kept in frag so the back key and activity results can act
 * on the current screen. Window attach and detach events are passed on to whichever fragment sits
 * in the container, when it is a BaseFragment.
 */
package com.zendaza.ukfh.activity;

import a.b.c.activity.AbsContainerActivity;
import a.b.c.fragment.BaseFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.zendaza.ukfh.R;
import com.zendaza.ukfh.fragment.AboutFragment;
import com.zendaza.ukfh.fragment.AppStartFragment;
import com.zendaza.ukfh.fragment.ChangeMobileEmailFragment;
import com.zendaza.ukfh.fragment.HistoryCurveDetailFragment;
import com.zendaza.ukfh.fragment.HistoryDetailFragment;
import com.zendaza.ukfh.fragment.HistoryListFragment;
import com.zendaza.ukfh.fragment.LoginFragment;
import com.zendaza.ukfh.fragment.MineFragment;
import com.zendaza.ukfh.fragment.MobileEmailFragment;
import com.zendaza.ukfh.fragment.ModifyPassFragment;
import com.zendaza.ukfh.fragment.ModifyPasswordFragment;
import com.zendaza.ukfh.fragment.NewHistoryListFragment;
import com.zendaza.ukfh.fragment.PersonInfoFragment;
import com.zendaza.ukfh.fragment.RegisterFragment;
import com.zendaza.ukfh.fragment.SearchDeviceFragment;
import com.zendaza.ukfh.fragment.SecurityCodeFragment;
import com.zendaza.ukfh.fragment.SettingsFragment;
import com.zendaza.ukfh.fragment.WelcomeFragment;

public class ContainerActivity extends AbsContainerActivity {
    /**
     * Holds the screen code read from the intent in reload. It is -1 only until reload has run;
     * after that it holds the requested code, even a code that ends in finish.
     */
    private int frag = -1;

    /**
     * These are the screen codes accepted in EXTRA_FRAG. reload compares the code against each
     * value, so a new screen needs both a constant here and a branch there.
     */
    public static final int FRAG_APP_START = 0;
    public static final int FRAG_WELCOME = 1;
    public static final int FRAG_LOGIN = 2;
    public static final int FRAG_REGISTER = 3;
    public static final int FRAG_MOBILE_EMAIL = 4;
    public static final int FRAG_SECURITY_CODE = 5;
    public static final int FRAG_MODIFY_PASSWORD = 6;
    public static final int FRAG_MODIFY_PASS = 7;
    public static final int FRAG_SEARCH_DEVICE = 100;
    public static final int FRAG_MINE = 101;
    public static final int FRAG_PERSON_INFO = 102;
    public static final int FRAG_ABOUT = 103;
    public static final int FRAG_SETTINGS = 104;
    public static final int FRAG_CHANGE_MOBILE_EMAIL = 105;
    public static final int FRAG_HISTORY_LIST = 106;
    public static final int FRAG_HISTORY_DETAIL = 107;
    public static final int FRAG_HISTORY_CURVE_DETAIL = 108;
    public static final int FRAG_HISTORY_LIST_NEW = 109;

    public static final String EXTRA_FRAG = "EXTRA_FRAG";

    /**
     * Only EXTRA_FRAG is set here. For screens whose fragment takes arguments, the caller must add
     * those extras to the returned intent before starting it, e.g. ARG_USERNAME_TYPE and
     * ARG_USERNAME for FRAG_SECURITY_CODE.
     */
    public static Intent newIntent(Context context, int frag) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra(EXTRA_FRAG, frag);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_container);

        // Runs after setContentView so the container view exists when the fragment is shown.
        reload();
    }

    @Override
    public void reload() {
        Intent intent = getIntent();
        // An intent without EXTRA_FRAG opens the app start screen, since the default is
        // FRAG_APP_START.
        frag = intent.getIntExtra(EXTRA_FRAG, FRAG_APP_START);
        if (frag == FRAG_APP_START) {
            showContent(AppStartFragment.newInstance());
        } else if (frag == FRAG_WELCOME) {
            showContent(WelcomeFragment.newInstance());
        } else if (frag == FRAG_LOGIN) {
            showContent(LoginFragment.newInstance());
        } else if (frag == FRAG_REGISTER) {
            showContent(RegisterFragment.newInstance());
        } else if (frag == FRAG_MOBILE_EMAIL) {
            showContent(MobileEmailFragment.newInstance());
        } else if (frag == FRAG_SECURITY_CODE) {
            // Missing extras pass through as defaults: the username type becomes -1 and the
            // username null.
            Bundle args = new Bundle();
            args.putInt("ARG_USERNAME_TYPE", intent.getIntExtra("ARG_USERNAME_TYPE", -1));
            args.putString("ARG_USERNAME", intent.getStringExtra("ARG_USERNAME"));
            showContent(SecurityCodeFragment.newInstance(args));
        } else if (frag == FRAG_MODIFY_PASSWORD) {
            Bundle args = new Bundle();
            args.putString("ARG_USER_ID", intent.getStringExtra("ARG_USER_ID"));
            showContent(ModifyPasswordFragment.newInstance(args));
        } else if (frag == FRAG_MODIFY_PASS) {
            showContent(ModifyPassFragment.newInstance());
        } else if (frag == FRAG_SEARCH_DEVICE) {
            showContent(SearchDeviceFragment.newInstance());
        } else if (frag == FRAG_MINE) {
            showContent(MineFragment.newInstance());
        } else if (frag == FRAG_PERSON_INFO) {
            showContent(PersonInfoFragment.newInstance());
        } else if (frag == FRAG_ABOUT) {
            showContent(AboutFragment.newInstance());
        } else if (frag == FRAG_SETTINGS) {
            showContent(SettingsFragment.newInstance());
        } else if (frag == FRAG_CHANGE_MOBILE_EMAIL) {
            Bundle args = new Bundle();
            args.putInt("ARG_SHOW_TYPE", intent.getIntExtra("ARG_SHOW_TYPE", -1));
            args.putString("ARG_OLD_USERNAME", intent.getStringExtra("ARG_OLD_USERNAME"));
            showContent(ChangeMobileEmailFragment.newInstance(args));
        } else if (frag == FRAG_HISTORY_LIST) {
            showContent(HistoryListFragment.newInstance());
        } else if (frag == FRAG_HISTORY_DETAIL) {
            Bundle args = new Bundle();
            // The FH record travels as a Serializable extra under the key "FH" and is copied as is
            // into the fragment arguments; the curve screen below uses the same key.
            args.putSerializable("FH", intent.getSerializableExtra("FH"));
            showContent(HistoryDetailFragment.newInstance(args));
        } else if (frag == FRAG_HISTORY_CURVE_DETAIL) {
            Bundle args = new Bundle();
            args.putSerializable("FH", intent.getSerializableExtra("FH"));
            showContent(HistoryCurveDetailFragment.newInstance(args));
        } else if (frag == FRAG_HISTORY_LIST_NEW) {
            showContent(NewHistoryListFragment.newInstance());
        } else {
            // Any code with no branch, e.g. 8 or 110, closes the activity instead of leaving an
            // empty container.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On the app start screen back is consumed and returns true, so the user cannot leave that
        // screen with the back key; other screens and other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (frag == FRAG_APP_START) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on only while the person info screen is shown, and only if its
        // fragment was added under the tag "PersonInfoFragment"; otherwise the lookup gives null
        // and the result is dropped.
        if (frag == FRAG_PERSON_INFO) {
            PersonInfoFragment fragment = (PersonInfoFragment) getSupportFragmentManager().findFragmentByTag("PersonInfoFragment");
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Looks the fragment up by container id rather than by tag, so it works for whichever
        // screen reload chose.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onAttachedToWindow();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onDetachedFromWindow();
        }
    }
}
