/*
 * Receives callbacks for the social-sharing library's WeChat login and sharing.
 */
package com.zendaza.ukfh.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
