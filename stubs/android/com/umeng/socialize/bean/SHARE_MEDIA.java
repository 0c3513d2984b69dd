/*
 * Stand-in for UMeng Social SDK 6.x's SHARE_MEDIA: the share targets this app offers.
 * Written for this app, not the SDK's code.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, SMS
}
