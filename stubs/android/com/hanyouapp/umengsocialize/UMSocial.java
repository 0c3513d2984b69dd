/*
 * Stand-in for the hanyouapp UMSocial wrapper around the UMeng Social SDK: shareTo hands the
 * title, text and link to Android's own share intents instead of the platforms' SDKs.
 * Written for this app, not the wrapper's code.
 */
package com.hanyouapp.umengsocialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.ShareContent;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMSocial {

    /** Told when the share screen for a platform has been opened. */
    public interface ShareListener {
        void onShareStarted(SHARE_MEDIA platform);
    }

    /** The platforms' app keys would be registered here; the stand-in has none to register. */
    public static void initPlatform() {
    }

    /**
     * SMS opens the messaging app with text and link as the message body; the other platforms
     * open Android's share chooser (titled with the platform's name) with a plain-text share.
     * The image in {@code content.mMedia} is not sent. {@code listener} may be null.
     */
    public static void shareTo(Activity activity, ShareContent content, ShareListener listener, SHARE_MEDIA platform) {
        String body = content.mText + " " + content.mTargetUrl;
        Intent intent;
        if (platform == SHARE_MEDIA.SMS) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.putExtra("sms_body", body);
        } else {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, content.mTitle);
            send.putExtra(Intent.EXTRA_TEXT, body);
            intent = Intent.createChooser(send, platformName(platform));
        }
        activity.startActivity(intent);
        if (listener != null) {
            listener.onShareStarted(platform);
        }
    }

    private static String platformName(SHARE_MEDIA platform) {
        switch (platform) {
            case WEIXIN:
                return "WeChat";
            case WEIXIN_CIRCLE:
                return "WeChat Moments";
            case QQ:
                return "QQ";
            default:
                return "SMS";
        }
    }
}
