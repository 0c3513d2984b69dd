/*
 * Shows the bound monitoring device and sends the user either to device search or to monitoring.
 * onResume reads DEVICE_NAME and DEVICE_MAC from the default SharedPreferences and shows the bind
 * layout and name only when both are set. The name text view is what onClick then checks to tell
 * whether a device is bound. Tapping monitor with a device bound turns MainActivity.pregnancyDays
 * into a week and picks a tip dialog or the monitor. Tapping monitor without a device, or tapping
 * change, opens device search.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.fragment.BaseFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ToastUtils;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.MainActivity;

public class FHNotMonitorFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvDeviceName;
    private ViewGroup layoutBind;

    /**
     * An empty Bundle is still attached, so getArguments() returns non-null.
     */
    public static FHNotMonitorFragment newInstance() {
        Bundle args = new Bundle();
        FHNotMonitorFragment fragment = new FHNotMonitorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_fh_not_monitor, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvDeviceName = view.findViewById(R.id.tv_device_name);
        layoutBind = view.findViewById(R.id.layout_bind);
        view.findViewById(R.id.tv_monitor).setOnClickListener(this);
        view.findViewById(R.id.tv_change).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String deviceName = sp.getString("DEVICE_NAME", "");
        String deviceMac = sp.getString("DEVICE_MAC", "");
        // Both values are needed. With either missing, the layout is hidden but keeps its space
        // (INVISIBLE) and the name is cleared, which sends the next monitor tap to device search.
        if (TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(deviceMac)) {
            layoutBind.setVisibility(View.INVISIBLE);
            tvDeviceName.setText("");
        } else {
            layoutBind.setVisibility(View.VISIBLE);
            tvDeviceName.setText(deviceName);
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_monitor) {
            String deviceName = tvDeviceName.getText().toString();
            if (!TextUtils.isEmpty(deviceName)) {
                LayoutInflater layoutInflater = mActivity.getLayoutInflater();
                // Inflated with no parent, so the root's own layout parameters are not applied;
                // the view then goes to the dialog through setView.
                View dialogView = layoutInflater.inflate(R.layout.dialog_find_fh, null);
                final ImageView ivImage = dialogView.findViewById(R.id.iv_image);
                final TextView tvName = dialogView.findViewById(R.id.tv_name);
                final TextView tvSummary = dialogView.findViewById(R.id.tv_summary);
                // Convert the day count into a pregnancy week, rounding up
                int week = 0;
                // For example, 84 days gives exactly week 12, while 85 days gives 12 + 1 = 13.
                if (MainActivity.pregnancyDays % 7 == 0) {
                    week = MainActivity.pregnancyDays / 7;
                } else {
                    week = MainActivity.pregnancyDays / 7 + 1;
                }

                // Week 12 or less, zero included, skips the tips and goes to
                // showGetScoreWeekTipsDialog. Weeks 13–24, 25–32 and 33–40 each fill the shared
                // dialog view with their own picture and texts. Anything above 40 asks for a due
                // date.
                if (week <= 12) {
                    showGetScoreWeekTipsDialog();
                } else if (week > 12 && week <= 24) {
                    ivImage.setImageResource(R.mipmap.find0);
                    tvName.setText(R.string.find_fh_tips_name0);
                    tvSummary.setText(R.string.find_fh_tips_summary0);
                    showFindFhTipsDialog(dialogView, week);
                } else if (week > 24 && week <= 32) {
                    ivImage.setImageResource(R.mipmap.find1);
                    tvName.setText(R.string.find_fh_tips_name1);
                    tvSummary.setText(R.string.find_fh_tips_summary1);
                    showFindFhTipsDialog(dialogView, week);
                } else if (week > 32 && week <= 40) {
                    ivImage.setImageResource(R.mipmap.find2);
                    tvName.setText(R.string.find_fh_tips_name2);
                    tvSummary.setText(R.string.find_fh_tips_summary2);
                    showFindFhTipsDialog(dialogView, week);
                } else {
                    ToastUtils.showLong(R.string.set_due_date);
                }
            } else {
                mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_SEARCH_DEVICE));
            }
        } else if (id == R.id.tv_change) {
            Intent intent = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_SEARCH_DEVICE);
            // setFlags replaces any flags newIntent may have set, leaving only
            // FLAG_ACTIVITY_NEW_TASK, unlike the plain launch used by the monitor branch.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Shows the filled tip view in a dialog that only its button can close, because
     * setCancelable(false) blocks Back and outside taps. On the button, weeks under 30 go through
     * showGetScoreWeekTipsDialog and weeks 30 to 40 call showMonitor directly. On a MainActivity
     * host, both paths end in showMonitor.
     */
    private void showFindFhTipsDialog(View dialogView, int week) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setView(dialogView);
        builder.setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (week < 30) {
                    showGetScoreWeekTipsDialog();
                } else {
                    if (mActivity instanceof MainActivity) {
                        ((MainActivity) mActivity).showMonitor();
                    }
                }
            }
        });
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Does nothing unless the host activity is a MainActivity.
     */
    private void showGetScoreWeekTipsDialog() {
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).showMonitor();
        }
    }
}
