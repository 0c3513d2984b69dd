package com.github.elvitec.header;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendaza.ukfh.R;

/**
 * Configures the header included from layout_header.xml. Parts are addressed by code:
 * 1 title bar, 2 status-bar area, 100 left0, 101 left1, 200 right0, 300 title.
 * Every method returns this, for chaining.
 */
public class HeaderManager {

    public static final int CODE_TITLE_BAR = 1;
    public static final int CODE_STATUS_BAR = 2;
    public static final int CODE_LEFT0 = 100;
    public static final int CODE_LEFT1 = 101;
    public static final int CODE_RIGHT0 = 200;
    public static final int CODE_TITLE = 300;

    /**
     * Called when a header item is tapped, with the item's code and this manager.
     */
    public interface HeaderCallback {
        void callback(int code, HeaderManager hm);
    }

    private View mStatusBar;
    private View mTitleBar;
    private TextView mLeft0;
    private TextView mLeft1;
    private TextView mTitle;
    private TextView mRight0;

    public HeaderManager() {
    }

    /**
     * Uses the header found in the activity's content.
     */
    public HeaderManager init(Activity activity) {
        bind(activity, activity.findViewById(R.id.layout_header));
        return this;
    }

    /**
     * Uses the header found inside the given view (a fragment's root).
     */
    public HeaderManager init(Activity activity, View view) {
        bind(activity, view.findViewById(R.id.layout_header));
        return this;
    }

    /**
     * Uses the header inside the given view with its title bar hidden: only the status-bar area shows.
     */
    public HeaderManager initOther(Activity activity, View view) {
        bind(activity, view.findViewById(R.id.layout_header));
        mTitleBar.setVisibility(View.GONE);
        return this;
    }

    public HeaderManager title(String text) {
        return text(CODE_TITLE, text);
    }

    public HeaderManager left0(int iconRes, String text, HeaderCallback callback) {
        return item(CODE_LEFT0, iconRes, text, callback);
    }

    public HeaderManager right0(int iconRes, String text, HeaderCallback callback) {
        return item(CODE_RIGHT0, iconRes, text, callback);
    }

    /**
     * Sets the text of an item or the title. The item shows while it has an icon or text.
     */
    public HeaderManager text(int code, String text) {
        View view = find(code);
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setText(text);
            updateVisibility(tv);
        }
        return this;
    }

    public HeaderManager invisible(int code) {
        View view = find(code);
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
        return this;
    }

    /**
     * @param colorResId a color resource id (not a colour value)
     */
    public HeaderManager background(int code, int colorResId) {
        View view = find(code);
        if (view != null) {
            view.setBackgroundResource(colorResId);
        }
        return this;
    }

    /**
     * @param colorValue a resolved colour value (not a resource id)
     */
    public HeaderManager textColor(int code, int colorValue) {
        View view = find(code);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(colorValue);
        }
        return this;
    }

    private void bind(Activity activity, View header) {
        mStatusBar = header.findViewById(R.id.header_status_bar);
        mTitleBar = header.findViewById(R.id.header_title_bar);
        mLeft0 = header.findViewById(R.id.header_left0);
        mLeft1 = header.findViewById(R.id.header_left1);
        mTitle = header.findViewById(R.id.header_title);
        mRight0 = header.findViewById(R.id.header_right0);

        // The status-bar area takes the height of the system status bar (0 where there is none).
        ViewGroup.LayoutParams lp = mStatusBar.getLayoutParams();
        lp.height = statusBarHeight(activity);
        mStatusBar.setLayoutParams(lp);
    }

    private HeaderManager item(final int code, int iconRes, String text, final HeaderCallback callback) {
        TextView tv = (TextView) find(code);
        tv.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        tv.setText(text);
        updateVisibility(tv);
        if (callback == null) {
            tv.setOnClickListener(null);
        } else {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.callback(code, HeaderManager.this);
                }
            });
        }
        return this;
    }

    /**
     * An item with neither icon nor text is gone; otherwise it shows.
     */
    private void updateVisibility(TextView tv) {
        boolean hasIcon = false;
        for (Drawable drawable : tv.getCompoundDrawables()) {
            if (drawable != null) {
                hasIcon = true;
            }
        }
        tv.setVisibility(hasIcon || !TextUtils.isEmpty(tv.getText()) ? View.VISIBLE : View.GONE);
    }

    private View find(int code) {
        switch (code) {
            case CODE_TITLE_BAR:
                return mTitleBar;
            case CODE_STATUS_BAR:
                return mStatusBar;
            case CODE_LEFT0:
                return mLeft0;
            case CODE_LEFT1:
                return mLeft1;
            case CODE_RIGHT0:
                return mRight0;
            case CODE_TITLE:
                return mTitle;
            default:
                return null;
        }
    }

    private static int statusBarHeight(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
