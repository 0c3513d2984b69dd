/*
 * Stand-in for UMeng Social SDK 6.x's WXCallbackActivity, the base of the app's WeChat callback
 * activity. With no WeChat SDK there is no callback to handle, so it just finishes.
 * Written for this app, not the SDK's code.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
