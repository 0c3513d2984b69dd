/*
 * Shows the "mine" menu, where each row opens either a container fragment or a bundled HTML page
 * in WebpageView. Guide and tips pick a Chinese or English asset from the configured locale's
 * language. In onCreate the fragment registers a receiver for the EXTRA_EXIT action that finishes
 * the host activity, and in onDestroy it unregisters it, so the activity can be closed by
 * broadcast while this fragment exists.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.fragment.BaseFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.WebpageView;

public class MineFragment extends BaseFragment implements View.OnClickListener {


    public static MineFragment newInstance() {
        Bundle args = new Bundle();
        MineFragment fragment = new MineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_mine, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new HeaderManager().init(mActivity, view).title(mActivity.getString(R.string.mine_center));

        view.findViewById(R.id.layout_person_info).setOnClickListener(this);
        view.findViewById(R.id.layout_guide).setOnClickListener(this);
        view.findViewById(R.id.layout_tips).setOnClickListener(this);
        view.findViewById(R.id.layout_about).setOnClickListener(this);
        view.findViewById(R.id.layout_settings).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_person_info: {
                mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_PERSON_INFO));
                break;
            }
            case R.id.layout_guide: {
                // Only the language code "zh" selects the Chinese asset; every other language gets
                // the _en file.
                if(mActivity.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                    WebpageView.start(mActivity, "file:///android_asset/taixin_find.html", getString(R.string.use_guide));
                }else{
                    WebpageView.start(mActivity, "file:///android_asset/taixin_find_en.html", getString(R.string.use_guide));
                }
                break;
            }
            case R.id.layout_tips: {
                if(mActivity.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                    WebpageView.start(mActivity, "file:///android_asset/taiyu_tips.html", getString(R.string.small_tips_title));
                }else{
                    WebpageView.start(mActivity, "file:///android_asset/taiyu_tips_en.html", getString(R.string.small_tips_title));
                }
                break;
            }
            case R.id.layout_about: {
                mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_ABOUT));
                break;
            }
            case R.id.layout_settings: {
                mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_SETTINGS));
                break;
            }
        }
    }

    /**
     * Used as the broadcast action string; a broadcast with this action sent to the app closes the
     * activity hosting this fragment.
     */
    public final static String EXTRA_EXIT = "EXTRA_EXIT";
    private ReceiveBroadCast receiveBroadCast;
    public class ReceiveBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the intent's contents and finishes the whole host activity, not just this
            // fragment.
            mActivity.finish();
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered on the activity in onCreate and unregistered in onDestroy, so the receiver
        // lives exactly as long as the fragment.
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(EXTRA_EXIT);
        mActivity.registerReceiver(receiveBroadCast, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mActivity.unregisterReceiver(receiveBroadCast);
    }

}
