/*
 * Shows and edits settings: the cache size with an action to clear it, a shutdown time in minutes,
 * a switch and an entry that changes account. The stored values live in the default
 * SharedPreferences under SHUTDOWN_TIME (default 2) and WIFI_AUTO_UPLOAD (default false).
 * onViewCreated reads them into the views and registers the listeners; onCheckedChanged and the
 * shutdown dialog write them back with apply(). Changing account opens the login screen,
 * broadcasts EXTRA_EXIT, clears the stored user and finishes this activity.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.User;
import a.b.c.fragment.BaseFragment;
import a.b.c.manager.FileManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;

import java.util.Calendar;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Both labels are kept as fields because the click handlers update them after the view is set
     * up.
     */
    private TextView tvCache;
    private TextView tvShutdownTime;

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new HeaderManager()
                .init(mActivity, view)
                .title(mActivity.getString(R.string.system_settings));

        SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);
        tvCache = view.findViewById(R.id.tv_cache);
        tvShutdownTime = view.findViewById(R.id.tv_shutdown_time);

        // The cache size is the total length of the cache directory as formatted by FileManager.
        // It is computed once here and is only changed again when the cache is cleared.
        tvCache.setText(FileManager.getLenStr(FileManager.getFileLen(mActivity.getCacheDir())));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        tvShutdownTime.setText(String.valueOf(sharedPreferences.getInt("SHUTDOWN_TIME", 2)));

        if (sharedPreferences.getBoolean("WIFI_AUTO_UPLOAD", false)) {
            switchCompat.setChecked(true);
        } else {
            switchCompat.setChecked(false);
        }
        // The listener is attached only after the stored state is applied, so restoring the switch
        // does not write the preference back.
        switchCompat.setOnCheckedChangeListener(this);

        view.findViewById(R.id.layout_shutdown).setOnClickListener(this);
        view.findViewById(R.id.layout_clear_cache).setOnClickListener(this);
        view.findViewById(R.id.layout_change_account).setOnClickListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(mActivity)
                .edit()
                .putBoolean("WIFI_AUTO_UPLOAD", isChecked)
                .apply();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_shutdown) {
            // Builds ten choices from 1 to 10, with the singular unit only for the first: index 0
            // gives "1 " plus unit_min, and index 4 gives "5 " plus unit_mins.
            String[] items = new String[10];
            for (int i = 0; i < items.length; i++) {
                items[i] = (i + 1) + " " + mActivity.getString(i == 0 ? R.string.unit_min : R.string.unit_mins);
            }
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.device_auto_shutdown)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // List positions start at zero, so which + 1 is the minute count:
                            // tapping the third item shows and stores 3.
                            tvShutdownTime.setText(String.valueOf(which + 1));
                            PreferenceManager.getDefaultSharedPreferences(mActivity)
                                    .edit()
                                    .putInt("SHUTDOWN_TIME", (which + 1))
                                    .apply();
                        }
                    }).create().show();
        } else if (view.getId() == R.id.layout_clear_cache) {
            // Deletes the files in the cache directory and blanks the size label instead of
            // measuring the size again.
            FileManager.deleteFiles(mActivity.getCacheDir());
            tvCache.setText("");
        } else if (view.getId() == R.id.layout_change_account) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(getString(R.string.set_out_title))
                    .setMessage(getString(R.string.set_out_msg))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 跳转login页面
                            mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_LOGIN));
                            // The same intent is broadcast twice with action EXTRA_EXIT, each time
                            // with a data extra holding the current second of the minute.
                            Intent intent= new Intent();
                            intent.putExtra("data", "this is data from broadcast " + Calendar.getInstance().get(Calendar.SECOND));
                            intent.setAction("EXTRA_EXIT");

                            mActivity.sendBroadcast(intent);

                            intent.putExtra("data", "this is data from broadcast " + Calendar.getInstance().get(Calendar.SECOND));
                            intent.setAction("EXTRA_EXIT");
                            mActivity.sendBroadcast(intent);
                            // 清除用户信息
                            User user = new User(mActivity);
                            // The stored user is cleared after the login screen has been started,
                            // and this activity is then finished.
                            user.clear();


                            mActivity.finish();
                        }
                    }).create().show();
        }
    }

}
