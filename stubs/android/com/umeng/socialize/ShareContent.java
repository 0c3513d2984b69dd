/*
 * Stand-in for UMeng Social SDK 6.x's ShareContent: the field-style content of one share.
 * Written for this app, not the SDK's code.
 */
package com.umeng.socialize;

import com.umeng.socialize.media.UMImage;

public class ShareContent {
    public String mTitle;
    public String mText;
    public String mTargetUrl;
    public UMImage mMedia;
}
