/*
 * Stand-in for UMeng Social SDK 6.x's UMShareAPI: only the result hand-over this app calls.
 * Written for this app, not the SDK's code.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /**
     * The stand-in shares through Android's own share intents, which report no result to the app,
     * so there is nothing to deliver here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
