/*
 * Shows a three-page pager of introduction images with a circle indicator, and a start button that
 * is visible only on the last page. Each page is a WelcomePageFragment. The adapter finds its
 * image by the mipmap names page0 to page2 and passes the id through ARG_IMAGE_RES_ID. Tapping
 * start opens the main screen when the stored user id is set and not "0", and otherwise the login
 * screen. In both cases this activity then finishes.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.activity.MainActivity;

import me.relex.circleindicator.CircleIndicator;

public class WelcomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle key for a page's image resource id, shared by the adapter and the page fragment.
     */
    private static final String ARG_IMAGE_RES_ID = "ARG_IMAGE_RES_ID";

    public static WelcomeFragment newInstance() {
        Bundle args = new Bundle();
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new HeaderManager().init(mActivity, view);

        ViewPager viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));

        CircleIndicator indicator = view.findViewById(R.id.circleIndicator);
        indicator.setViewPager(viewPager);

        final TextView tvStart = view.findViewById(R.id.tv_start);

        // Position 2 is the last of the adapter's three pages, so the start button shows only
        // there. INVISIBLE keeps its space, so the layout does not shift between pages.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position == 2) {
                    tvStart.setVisibility(View.VISIBLE);
                } else {
                    tvStart.setVisibility(View.INVISIBLE);
                }
            }
        });

        tvStart.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_start) {
            try {
                // Looks up this app's own package info; if that throws, no screen is opened, but
                // the activity still finishes below.
                mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);

                User user = new User(mActivity);
                // A user id of "0" is treated the same as an empty one and leads to the login
                // screen.
                if (!TextUtils.isEmpty(user.userId) && !"0".equals(user.userId)) {// 有UserId则跳转到主页面
                    mActivity.startActivity(new Intent(mActivity, MainActivity.class));
                } else {// 跳转到登陆页面
                    mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_LOGIN));
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            mActivity.finish();
        }
    }

    /**
     * One pager page: an image stretched to fill with FIT_XY. Its arguments must carry
     * ARG_IMAGE_RES_ID, since getArguments() is read without a check.
     */
    public static class WelcomePageFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView imgView = new ImageView(inflater.getContext());
            imgView.setImageResource(getArguments().getInt(ARG_IMAGE_RES_ID));
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imgView;
        }

    }

    class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            WelcomePageFragment pageFragment = new WelcomePageFragment();
            Bundle args = new Bundle();
            // Images are found by name, so they must be named page0 to page2; getIdentifier
            // returns 0 when no such resource exists.
            args.putInt(ARG_IMAGE_RES_ID, getResources().getIdentifier("page" + position, "mipmap", mActivity.getPackageName()));
            pageFragment.setArguments(args);
            return pageFragment;
        }

        @Override
        public int getCount() {
            // Fixed page count; the check for position 2 in the page listener depends on it.
            return 3;
        }

    }

}
