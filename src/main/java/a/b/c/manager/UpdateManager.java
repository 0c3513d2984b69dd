/*
 * Checks the server for a newer app version and offers it in a dialog. check() cancels any pending
 * request and starts a GET; on success the callback compares the returned version_code with the
 * installed versionCode and calls show() when the server's is higher. show() builds the dialog
 * only while the window is attached, the activity is not finishing and no dialog is already
 * showing. onAttachedToWindow() must come before the answer for the dialog to appear, and
 * onDetachedFromWindow() cancels the request and closes the dialog.
 */
package a.b.c.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.ukfh.R;

import org.json.JSONObject;

import okhttp3.Call;

/**
 * Asks the server for the latest app version and offers a newer one in a dialog. The host
 * forwards its window attach/detach; the dialog only shows while the window is attached.
 */
public class UpdateManager {

    private final Activity mActivity;
    /** 0: the update is optional, the dialog can be dismissed. */
    private int mMode = 0;
    /**
     * Flipped by the host's attach and detach calls; while false, an answer is dropped without
     * showing anything.
     */
    private boolean mAttached = false;
    /**
     * The request in flight, replaced by each check().
     */
    private Call mCall;
    private AlertDialog mDialog;

    private UpdateManager(Activity activity) {
        mActivity = activity;
    }

    public static UpdateManager newInstance(Activity activity) {
        return new UpdateManager(activity);
    }

    public UpdateManager mode(int mode) {
        mMode = mode;
        return this;
    }

    /**
     * Fetches the latest version; when it is newer than the installed one, offers it.
     */
    public void check() {
        // Only the latest request is kept.
        if (mCall != null) {
            mCall.cancel();
        }
        mCall = UrlManager.okHttp(mActivity)
                .path("api/userapp/update.jsp")
                .action("getVersion")
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject object = result.jsonObject(false);
                        // Defaulting to Integer.MIN_VALUE means a missing error_code never counts
                        // as success; only an explicit 0 does.
                        if (object != null && object.optInt("error_code", Integer.MIN_VALUE) == 0) {
                            int versionCode = object.optInt("version_code", 0);
                            // With installed 11, a server code of 12 shows the dialog, while 11,
                            // or a missing code read as 0, does not.
                            if (versionCode > installedVersionCode()) {
                                show(object.optString("version_name"), object.optString("url"));
                            }
                        }
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        // No offer without an answer; the next check asks again.
                    }
                });
    }

    public void onAttachedToWindow() {
        mAttached = true;
    }

    /**
     * Cancels a pending check and closes the dialog.
     */
    public void onDetachedFromWindow() {
        mAttached = false;
        if (mCall != null) {
            mCall.cancel();
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private int installedVersionCode() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A lookup failure makes any positive server version count as newer.
            return 0;
        }
    }

    private void show(String versionName, final String url) {
        // Skips an answer that arrives while detached or finishing, and never stacks a second
        // dialog.
        if (!mAttached || mActivity.isFinishing() || (mDialog != null && mDialog.isShowing())) {
            return;
        }
        // Any mode other than 0 makes the dialog non-cancelable, so back and outside taps leave it
        // open; the Later button still closes it.
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.base_update_title)
                .setMessage(mActivity.getString(R.string.base_update_message, versionName))
                .setCancelable(mMode == 0)
                .setPositiveButton(R.string.base_update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The url opens in whatever app handles ACTION_VIEW; when none does,
                            // the exception is caught and the tap does nothing.
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.base_update_later, null)
                .create();
        mDialog.show();
    }
}
