/*
 * Stand-in for UMeng Social SDK 6.x's UMImage: the image attached to a share. The stand-in share
 * (UMSocial.shareTo) sends title, text and link only, so the image is not kept.
 * Written for this app, not the SDK's code.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int resId) {
    }
}
