package com.zendaza.ukfh.fragment;

import a.b.c.User;
import a.b.c.fragment.BaseFragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.MainActivity;

/**
 * Start screen, shown when ContainerActivity is launched without EXTRA_FRAG. After 1.5 s it opens
 * the welcome pager on the first start of this app version (the versionCode stored with the user is
 * below the installed one), else the home screen when a user is stored, else login; then it closes.
 */
public class AppStartFragment extends BaseFragment {

    private static final long DELAY = 1500;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            User user = new User(mActivity);
            int versionCode = 0;
            try {
                versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (user.versionCode < versionCode) {
                // Remembered, so the pager shows once per app version.
                user.versionCode = versionCode;
                user.save();
                mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_WELCOME));
            } else if (!TextUtils.isEmpty(user.userId) && !"0".equals(user.userId)) {
                mActivity.startActivity(new Intent(mActivity, MainActivity.class));
            } else {
                mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_LOGIN));
            }
            mActivity.finish();
        }
    };

    public static AppStartFragment newInstance() {
        Bundle args = new Bundle();
        AppStartFragment fragment = new AppStartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_app_start, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHandler.postDelayed(next, DELAY);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(next);
    }
}
