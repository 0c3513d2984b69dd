package com.zendaza.ukfh.qiniu;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qiniu.android.collect.Config;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.zendaza.ukfh.R;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Uploads files to the cloud storage through the Qiniu SDK's UploadManager. The SDK is pointed at
 * the app's server setting (R.string.server_url, e.g. "http://127.0.0.1:18080/") as a fixed zone
 * with plain http. One Upload may carry two uploads at once (a record's data and wav file) behind
 * one listener; every callback comes on the main thread. cancelUpload() stops the uploads of every
 * Upload, as the record's pause makes a new Upload to call it.
 * <p>
 * Progress: the two files of a record share 95 points, the first uploadFile (since construction or
 * the last cancelUpload) 47 and the second 48. onFileLastOffset gets the points gained since its
 * previous call for that file, so over both files the offsets add up to 95.
 */
public class Upload {
    private static final String TAG = "Upload";
    /**
     * Points of the first and the second file of a record; together 95.
     */
    private static final int[] SHARES = {47, 48};

    private static UploadManager uploadManager;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UploadManager manager;
    private OnUpload onUpload;
    /**
     * The uploads in flight, of every Upload; cancelUpload() cancels these.
     */
    private static final List<Task> tasks = new ArrayList<>();
    /**
     * The cancelUpload() calls so far. An Upload made before the last one, other than the one that
     * called it, uploads nothing: its tokens came too late.
     */
    private static volatile int cancels;
    private int cancelsSeen = cancels;
    /**
     * The uploadFile calls since construction or the last cancelUpload().
     */
    private int started;

    public Upload(Context context) {
        manager = getUploadManager(context);
    }

    private static synchronized UploadManager getUploadManager(Context context) {
        if (uploadManager == null) {
            // The SDK would otherwise also send its upload logs to Qiniu's own log host.
            Config.isRecord = false;
            Config.isUpload = false;
            Uri server = Uri.parse(context.getString(R.string.server_url));
            String host = server.getPort() == -1 ? server.getHost() : server.getHost() + ":" + server.getPort();
            Configuration configuration = new Configuration.Builder()
                    .zone(new FixedZone(new String[]{host}))
                    .useHttps(false)
                    .build();
            uploadManager = new UploadManager(configuration);
        }
        return uploadManager;
    }

    public void setOnUpload(OnUpload onUpload) {
        this.onUpload = onUpload;
    }

    /** The listener that setOnUpload gave; callers report a failed token request through it. */
    public OnUpload getOnUpload() {
        return onUpload;
    }

    /**
     * Uploads a local file under the given key; may be called from any thread.
     *
     * @param reportProgress true: onFileSpeed and onFileLastOffset report the progress; false: only
     *                       success or failure is reported
     */
    public void uploadFile(String localPath, final String key, String token, final boolean reportProgress) {
        final Task task;
        synchronized (tasks) {
            if (cancelsSeen != cancels) {
                return;
            }
            task = new Task(SHARES[started++ % 2], new File(localPath).length());
            tasks.add(task);
        }
        UpProgressHandler progressHandler = null;
        if (reportProgress) {
            progressHandler = new UpProgressHandler() {
                @Override
                public void progress(String k, final double percent) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!task.cancelled) {
                                task.report(percent, onUpload);
                            }
                        }
                    });
                }
            };
        }
        UploadOptions options = new UploadOptions(null, null, false, progressHandler, task);
        manager.put(localPath, key, token, new UpCompletionHandler() {
            @Override
            public void complete(final String k, final ResponseInfo info, JSONObject response) {
                synchronized (tasks) {
                    tasks.remove(task);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (onUpload == null || task.cancelled) {
                            return;     // a cancelled upload reports nothing: the caller asked for it
                        }
                        if (info.isOK()) {
                            if (reportProgress) {
                                task.report(1, onUpload);
                            }
                            onUpload.onFileSuccess(key);
                        } else {
                            Log.e(TAG, key + ": " + info);
                            onUpload.onFileFail(true);
                        }
                    }
                });
            }
        }, options);
    }

    /**
     * Cancels the uploads in flight, of every Upload, and the uploads of every earlier Upload; this
     * one stays usable, and its next uploadFile counts as the first of a record again.
     */
    public void cancelUpload() {
        synchronized (tasks) {
            for (Task task : tasks) {
                task.cancelled = true;
            }
            tasks.clear();
            cancelsSeen = ++cancels;
            started = 0;
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * One file's upload: its cancel flag (the SDK polls it) and its progress points.
     */
    private static class Task implements UpCancellationSignal {
        final int share;
        final long size;
        final long startTime = System.currentTimeMillis();
        volatile boolean cancelled;
        int reported;

        Task(int share, long size) {
            this.share = share;
            this.size = size;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Reports the points gained since the last report, e.g. share 47 at 50 %: 23.
         */
        void report(double percent, OnUpload onUpload) {
            if (onUpload == null) {
                return;
            }
            long millis = Math.max(1, System.currentTimeMillis() - startTime);
            onUpload.onFileSpeed(String.format(Locale.US, "%.1f KB/s", size * percent / 1024 / millis * 1000));
            int now = (int) (percent * share);
            if (now > reported) {
                int offset = now - reported;
                reported = now;
                onUpload.onFileLastOffset(offset);
            }
        }
    }

    public interface OnUpload {
        /**
         * The average speed so far, e.g. "12.5 KB/s" (only when progress is reported).
         */
        void onFileSpeed(String speed);

        /**
         * The file was stored under key, the key given to uploadFile.
         */
        void onFileSuccess(String key);

        /**
         * The upload failed (always true). Not called for a cancelled upload.
         */
        void onFileFail(boolean isFail);

        /**
         * Progress points gained since the previous call for the same file (only when progress is
         * reported); a record's two files add up to 95.
         */
        void onFileLastOffset(int offset);
    }
}
