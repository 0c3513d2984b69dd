package com.zendaza.ukfh.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendaza.ukfh.db.FH;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a local file with several threads. The file is split into threadCount
 * byte ranges; each thread GETs what is left of its range with a Range header and writes it at its
 * offset in the file.
 * <p>
 * Resume state lives in the private preferences file "downloader" (not the default preferences,
 * which LoginFragment clears): "&lt;url&gt;#size", "&lt;url&gt;#threads" and, per thread,
 * "&lt;url&gt;#&lt;thread&gt;" = bytes that thread has written. A later Downloader for the same url
 * and file goes on from there, until delete(url) forgets it.
 * <p>
 * Messages to the handler:
 * what 1 (progress): arg1 = bytes written since the previous message, obj = url, data
 * {"localFile": localFilePath, "FH": fh}; the arg1 values of one file add up to its size.
 * what 2 (failure, sent once; the other threads stop as on pause): obj = url, data {"FH": fh}.
 */
public class Downloader {
    private static final String TAG = "Downloader";
    private static final String PREFS = "downloader";

    private static final int INIT = 1;
    private static final int DOWNLOADING = 2;
    private static final int PAUSE = 3;

    private final String urlStr;
    private final String localFilePath;
    private final int threadCount;
    private final Handler mHandler;
    private final FH fh;
    private final SharedPreferences prefs;

    private int state = INIT;
    private int fileSize;
    /**
     * Per thread: first byte, last byte, bytes written, and whether a thread still works on it.
     * Null until getDownloaderInfo() fills them.
     */
    private int[] starts;
    private int[] ends;
    private int[] dones;
    private boolean[] running;

    public Downloader(String urlStr, String localFilePath, int threadCount, Context context, Handler mHandler, FH fh) {
        this.urlStr = urlStr;
        this.localFilePath = localFilePath;
        this.threadCount = threadCount;
        this.mHandler = mHandler;
        this.fh = fh;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Network I/O: call it off the main thread. Resumes the stored progress of this url when the
     * local file still has the full length; otherwise asks the server for the size (HEAD), creates
     * the file at that length and splits it into ranges.
     *
     * @return the size and the bytes already done, or null when the size could not be had
     */
    public LoadInfo getDownloaderInfo() {
        if (dones == null && !resume() && !init()) {
            return null;
        }
        synchronized (this) {
            return new LoadInfo(fileSize, complete());
        }
    }

    private boolean resume() {
        int size = prefs.getInt(urlStr + "#size", -1);
        if (size < 0 || prefs.getInt(urlStr + "#threads", 0) != threadCount
                || new File(localFilePath).length() != size) {
            return false;
        }
        split(size);
        for (int i = 0; i < threadCount; i++) {
            dones[i] = prefs.getInt(urlStr + "#" + i, 0);
        }
        return true;
    }

    private boolean init() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("HEAD");
            int code = conn.getResponseCode();
            int size = conn.getContentLength();
            conn.disconnect();
            if (code != HttpURLConnection.HTTP_OK || size < 0) {
                Log.e(TAG, "No size for " + urlStr + ": HTTP " + code);
                return false;
            }
            RandomAccessFile file = new RandomAccessFile(localFilePath, "rw");
            file.setLength(size);
            file.close();
            split(size);
            SharedPreferences.Editor editor = prefs.edit()
                    .putInt(urlStr + "#size", size)
                    .putInt(urlStr + "#threads", threadCount);
            for (int i = 0; i < threadCount; i++) {
                editor.putInt(urlStr + "#" + i, 0);
            }
            editor.apply();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "getDownloaderInfo " + urlStr, e);
            return false;
        }
    }

    /**
     * Equal ranges; the last one also takes the remainder. E.g. 10 bytes, 4 threads: 0-1, 2-3,
     * 4-5, 6-9.
     */
    private synchronized void split(int size) {
        fileSize = size;
        starts = new int[threadCount];
        ends = new int[threadCount];
        dones = new int[threadCount];
        running = new boolean[threadCount];
        int range = size / threadCount;
        for (int i = 0; i < threadCount; i++) {
            starts[i] = i * range;
            ends[i] = (i == threadCount - 1) ? size - 1 : (i + 1) * range - 1;
        }
    }

    private int complete() {
        int sum = 0;
        for (int done : dones) {
            sum += done;
        }
        return sum;
    }

    /**
     * Main thread, after getDownloaderInfo(). Starts a thread for every unfinished range (a thread
     * of a just paused download that has not stopped yet simply goes on). When nothing is left, one
     * progress message with arg1 0 tells the handler the file is complete.
     */
    public synchronized void download() {
        if (dones == null || state == DOWNLOADING) {
            return;
        }
        if (complete() == fileSize) {
            state = INIT;
            sendProgress(0);
            return;
        }
        state = DOWNLOADING;
        for (int i = 0; i < threadCount; i++) {
            if (!running[i] && dones[i] < ends[i] - starts[i] + 1) {
                running[i] = true;
                new DownloadThread(i).start();
            }
        }
    }

    public synchronized boolean isDownloading() {
        return state == DOWNLOADING;
    }

    /**
     * The threads stop after their current chunk; what they wrote stays stored.
     */
    public synchronized void pause() {
        if (state == DOWNLOADING) {
            state = PAUSE;
        }
    }

    /**
     * Forgets the stored progress of the url.
     */
    public void delete(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(url + "#")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Back to the state after construction: the next getDownloaderInfo() starts over.
     */
    public synchronized void reset() {
        state = INIT;
        fileSize = 0;
        starts = null;
        ends = null;
        dones = null;
        running = null;
    }

    /**
     * Stores and reports one written chunk of thread i.
     *
     * @return false when the thread is to stop (paused, failed elsewhere, or the file is complete)
     */
    private synchronized boolean chunkDone(int i, int len) {
        dones[i] += len;
        prefs.edit().putInt(urlStr + "#" + i, dones[i]).apply();
        sendProgress(len);
        if (complete() == fileSize) {
            state = INIT;
        }
        if (state != DOWNLOADING) {
            running[i] = false;
            return false;
        }
        return true;
    }

    private synchronized void stopped(int i) {
        running[i] = false;
    }

    private synchronized void failed(int i) {
        running[i] = false;
        if (state == DOWNLOADING) {
            state = PAUSE;
            Message msg = mHandler.obtainMessage(2, urlStr);
            Bundle data = new Bundle();
            data.putSerializable("FH", fh);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    private void sendProgress(int len) {
        Message msg = mHandler.obtainMessage(1, len, 0, urlStr);
        Bundle data = new Bundle();
        data.putString("localFile", localFilePath);
        data.putSerializable("FH", fh);
        msg.setData(data);
        msg.sendToTarget();
    }

    private class DownloadThread extends Thread {
        private final int i;

        DownloadThread(int i) {
            this.i = i;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            RandomAccessFile file = null;
            try {
                int from = starts[i] + dones[i];
                int left = ends[i] - from + 1;
                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Range", "bytes=" + from + "-" + ends[i]);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " for range " + from + "-" + ends[i]);
                }
                is = conn.getInputStream();
                file = new RandomAccessFile(localFilePath, "rw");
                file.seek(from);
                byte[] buffer = new byte[8192];
                boolean go = true;
                while (go && left > 0) {
                    int len = is.read(buffer, 0, Math.min(buffer.length, left));
                    if (len == -1) {
                        throw new IOException("Range " + from + "-" + ends[i] + " ended " + left + " bytes early");
                    }
                    file.write(buffer, 0, len);
                    left -= len;
                    go = chunkDone(i, len);
                }
                if (go) {
                    stopped(i);
                }
            } catch (IOException e) {
                Log.e(TAG, "thread " + i + " " + urlStr, e);
                failed(i);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (file != null) {
                        file.close();
                    }
                } catch (IOException ignored) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
