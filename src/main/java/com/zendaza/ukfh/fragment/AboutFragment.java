/*
 * Fills the about screen once its view exists: the title bar through HeaderManager, the installed
 * versionName and the stored device version; either value falls back to R.string.none when it
 * cannot be read.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.fragment.BaseFragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;

/**
 * About screen: app name, app version and the firmware version of the bound device, which
 * SearchDeviceFragment stores as "DEVICE_VERSION" in the default preferences.
 */
public class AboutFragment extends BaseFragment {

    /**
     * The arguments Bundle is empty, and nothing in this class reads it back.
     */
    public static AboutFragment newInstance() {
        Bundle args = new Bundle();
        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout goes into the inherited mRootView before super.onCreateView is called, and
        // super's return value becomes the fragment's view.
        mRootView = inflater.inflate(R.layout.fragment_about, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new HeaderManager().init(mActivity, view).title(getString(R.string.about));

        // This stays R.string.none if the package lookup throws NameNotFoundException.
        String appVersion = getString(R.string.none);
        try {
            appVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.tv_app_version)).setText(appVersion);

        // The empty default means no device version was ever stored, and the next line shows that
        // case as R.string.none.
        String deviceVersion = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("DEVICE_VERSION", "");
        ((TextView) view.findViewById(R.id.tv_device_version)).setText(TextUtils.isEmpty(deviceVersion) ? getString(R.string.none) : deviceVersion);
    }
}
