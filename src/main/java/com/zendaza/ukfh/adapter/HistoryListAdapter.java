/*
 * Binds stored FH records to list rows and moves each record's files up or down according to its
 * status. Status 1 rows upload the .data and .wav files through Upload, each after fetching a
 * token; once both URLs are set, setHeartAdd submits the record, and on success status 0 is saved.
 * Status 2 rows download the data URL through a DownloadTask, which creates or reuses a Downloader
 * kept in downloaderMap. mHandler handles progress and failure messages keyed by URL, and updates
 * bars held in progressBarMap. Both maps are shared by every row and are keyed by a URL or a file
 * name, not by position.
 */
package com.zendaza.ukfh.adapter;

import a.b.c.User;
import a.b.c.manager.DateManager;
import a.b.c.manager.FileManager;
import a.b.c.manager.LogManager;
import a.b.c.manager.OkHttpManager;
import a.b.c.manager.UrlManager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendaza.ukfh.R;
import com.zendaza.ukfh.db.DBManager;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.download.Downloader;
import com.zendaza.ukfh.download.LoadInfo;
import com.zendaza.ukfh.qiniu.Upload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;

import org.json.JSONObject;

public class HistoryListAdapter extends BaseAdapter {
    /**
     * The list passed in is kept by reference, so a change to it shows once notifyDataSetChanged
     * is called.
     */
    private ArrayList<FH> arrayList;
    private Context mContext;
    private LayoutInflater layoutInflater;
    /**
     * Read from User in the constructor, and used as the prefix of every local and uploaded file
     * name, <userId>-<startTimestamp>.
     */
    private String userId;
    /**
     * Put in front of an uploaded file name to form the URL stored in the record, e.g. a wav
     * upload becomes prefix + "<userId>-<ts>.wav".
     */
    public static String prefix = "http://files.example/";
    protected Call mCall;

    /**
     * 提供文件下载功能; DownloadTask fills it on a worker thread and mHandler empties it on the
     * main thread.
     */
    private Map<String, Downloader> downloaderMap = new ConcurrentHashMap<String, Downloader>();
    /**
     * 文件上传/下载的进度条
     */
    private Map<String, ProgressBar> progressBarMap = new HashMap<String, ProgressBar>();

    /**
     * 用来接收子线程传回的msg
     */
    private Handler mHandler = new Handler() {
        // Runs on the thread that created the adapter. Each message's obj is the URL that keys
        // both maps.
        public void handleMessage(Message msg)

        {
            // what 1 is progress: arg1 is the amount to add, and the data bundle carries
            // "localFile" and the "FH" record.
            if (msg.what == 1)

            {
                String url = (String) msg.obj;
                int length = msg.arg1;
                Bundle bundle=msg.getData();
                String localFile=bundle.getString("localFile");
                FH fh = (FH) bundle.getSerializable("FH");
                ProgressBar pb = progressBarMap.get(url);
                if (pb != null) {
                    pb.incrementProgressBy(length);
                    // A full bar, e.g. max 2048 and progress 2048, ends the download. The
                    // downloader is read from the map twice, for delete and reset, before its
                    // entry is removed, so the removal must stay last.
                    if (pb.getProgress() == pb.getMax()) {
                        RelativeLayout layout = (RelativeLayout) pb.getParent();
                        progressBarMap.remove(url);
                        downloaderMap.get(url).delete(url);
                        downloaderMap.get(url).reset();
                        downloaderMap.remove(url);
                        Button start = layout.findViewById(R.id.btn_start);
                        Button puase = layout.findViewById(R.id.btn_pause);
                        // Buttons and bar are hidden, and the record saved as status 0, only when
                        // a local file name came with the message; otherwise the row keeps its
                        // buttons.
                        if (!TextUtils.isEmpty(localFile)) {
                            start.setVisibility(View.GONE);
                            puase.setVisibility(View.GONE);
                            pb.setVisibility(View.GONE);
                            if(fh!=null){
                                fh.setStatus(0);
                                DBManager.updateFH(mContext,fh);
                            }
                        }
                    }
                }
            } else if (msg.what == 2)

            {
                String url = (String) msg.obj;
                ProgressBar pb = progressBarMap.get(url);
                RelativeLayout layout = (RelativeLayout) pb.getParent();
                Button start = layout.findViewById(R.id.btn_start);
                Button puase = layout.findViewById(R.id.btn_pause);
                start.setVisibility(View.VISIBLE);
                puase.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
                LogManager.tS(mContext, mContext.getString(R.string.download_failure));
            }
        }
    };

    /**
     * Holds the context for resources, database writes and toasts.
     */
    public HistoryListAdapter(Context context, ArrayList<FH> arrays, String user_id) {
        mContext = context;
        arrayList = arrays;
        layoutInflater = LayoutInflater.from(context);
        userId = new User(context).userId;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public FH getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids shift when the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.fragment_history_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.time = convertView.findViewById(R.id.tv_time);
            viewHolder.fh = convertView.findViewById(R.id.tv_fh_avg);
            viewHolder.fm = convertView.findViewById(R.id.tv_fm_total);
            viewHolder.start = convertView.findViewById(R.id.btn_start);
            viewHolder.pause = convertView.findViewById(R.id.btn_pause);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ViewHolder finalHolder = viewHolder;
        final FH fh = arrayList.get(position);
        // The start timestamp is in seconds and is scaled to milliseconds for formatting.
        finalHolder.time.setText(DateManager.string(fh.getStartTimestamp() * 1000L, "yyyy-MM-dd HH:mm"));
        finalHolder.fh.setText(String.valueOf(fh.getFhAvg()));
        // (days + 6) / 7 is the week count rounded up. 203 days gives 209 / 7 = 29, which shows
        // "---". 204 days gives 210 / 7 = 30, which shows the movement count. So movement shows
        // from day 204 on.
        if ((fh.getPregnancyDays() + 6) / 7 < 30) {
            finalHolder.fm.setText("---");
        } else {
            finalHolder.fm.setText(String.valueOf(fh.getMovement()));
        }

        // The local copy is <external storage>/FH/files/<userId>-<startTimestamp>.data. If it is missing,
        // status 0 becomes 2 (download) and is saved, and a status 1 row is hidden since there is
        // nothing to upload. Any other row is shown, also in a view that was hidden before.
        File dataFile = new File(Environment.getExternalStorageDirectory(), "FH" + File.separator + "files" + File.separator + userId + "-" + fh.getStartTimestamp() + ".data");
        convertView.setVisibility(View.VISIBLE);
        if (!dataFile.exists()) {
            if (fh.getStatus() == 0) {
                fh.setStatus(2);
                DBManager.updateFH(mContext, fh);
            } else if (fh.getStatus() == 1) {
                convertView.setVisibility(View.GONE);
            }
        }

        // Status 1 offers upload, 2 offers download, and 0 hides both buttons. Any other value
        // leaves the buttons as the recycled view had them.
        switch (fh.getStatus()) {
            case 1:
                final Upload upload = new Upload(mContext);
                // Both files share the base name <userId>-<startTimestamp>. Only the extension
                // differs, and onFileSuccess tells them apart by it.
                final String dataName = userId + "-" + fh.getStartTimestamp() + ".data";
                final File uploadDataFile = new File(Environment.getExternalStorageDirectory(), "FH" + File.separator + "files" + File.separator + userId + "-" + fh.getStartTimestamp() + ".data");
                final String voiceName = userId + "-" + fh.getStartTimestamp() + ".wav";
                final File uploadVoiceFile = new File(Environment.getExternalStorageDirectory(), "FH" + File.separator + "files" + File.separator + userId + "-" + fh.getStartTimestamp() + ".wav");
                // A final copy, so the callbacks can find this row's bar.
                final View finalConvertView = convertView;
                upload.setOnUpload(new Upload.OnUpload() {
                    @Override
                    public void onFileLastOffset(int offset) {
                        // The bar is keyed by the .data name. Its max is 95 and each offset is
                        // the points gained since the last one, so a progress of 95 means finished.
                        ProgressBar pb = progressBarMap.get(dataName);
                        // The first offset registers the bar. Later ones add to it, e.g. 30, 30
                        // and 35 reach 95. A sum past 95 is clamped to the max by the bar, so it
                        // still ends at 95.
                        if (pb == null) {
                            pb = finalConvertView.findViewById(R.id.pro_down);
                            pb.setVisibility(View.VISIBLE);
                            pb.setMax(95);
                            pb.setProgress(offset);
                            progressBarMap.put(dataName, pb);
                        } else {
                            pb.incrementProgressBy(offset);
                        }

                        if (pb.getProgress() == 95) {
                            pb.setVisibility(View.GONE);
                            progressBarMap.remove(dataName);
                        }
                    }

                    @Override
                    public void onFileSuccess(String fileName) {
                        Log.e("上传成功", "-----" + fileName);
                        Log.e("状态", "" + fh.getStatus() + "");
                        // The name is split on dots and the part after the first dot picks the
                        // field, e.g. "u-1700000000.wav" gives "wav" and sets the voice URL.
                        String fileSplit[] = fileName.split("\\.");
                        if (fileSplit.length > 0) {
                            if (fileSplit[1].equals("wav")) {
                                fh.setVoiceUrl(prefix + fileName);
                                // The test runs every 200 ms from the wav upload on, on a Timer
                                // thread, until the data URL is set too; then the record is
                                // submitted and the timer cancelled. It is also cancelled once the
                                // start button shows again (an upload or token request failed, or
                                // a pause).
                                final Timer t = new Timer();
                                t.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (!fh.getVoiceUrl().equals("") && !fh.getDataUrl().equals("")) {
                                            Log.e("-----", "VoiceUrl:" + fh.getVoiceUrl());
                                            Log.e("-----", "DataUrl:" + fh.getDataUrl());
                                            setHeartAdd(fh, finalHolder.start, finalHolder.pause);
                                            t.cancel();
                                        } else if (finalHolder.start.getVisibility() == View.VISIBLE) {
                                            t.cancel();
                                        }
                                    }
                                }, 0, 200);
                            } else {
                                fh.setDataUrl(prefix + fileName);
                            }
                        }
                        // Saved after each file, so one URL may be stored while the other is still
                        // empty.
                        DBManager.updateFH(mContext, fh);
                    }

                    @Override
                    public void onFileFail(boolean b) {
                        finalHolder.start.setVisibility(View.VISIBLE);
                        finalHolder.pause.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFileSpeed(String speed) {

                    }
                });
                // Start reads as upload, with the primary colours. Pause stays hidden until start
                // is clicked.
                finalHolder.start.setVisibility(View.VISIBLE);
                finalHolder.start.setText(mContext.getResources().getString(R.string.qiniu_upload));
                finalHolder.pause.setVisibility(View.GONE);
                finalHolder.start.setBackgroundResource(R.drawable.selector_primary);
                finalHolder.pause.setBackgroundResource(R.drawable.selector_primary);
                finalHolder.start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalHolder.start.setVisibility(View.GONE);
                        finalHolder.pause.setVisibility(View.VISIBLE);
                        // One token request per file. The two uploads may finish in either order.
                        // The timer only starts with the wav, and it waits for the data URL.
                        getToken(upload, uploadDataFile.getPath(), dataName);
                        getToken(upload, uploadVoiceFile.getPath(), voiceName);
                    }
                });

                finalHolder.pause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalHolder.start.setVisibility(View.VISIBLE);
                        finalHolder.pause.setVisibility(View.GONE);
                        // Cancels every upload in flight, this row's among them.
                        upload.cancelUpload();
                    }
                });
                break;
            case 2:
                finalHolder.start.setVisibility(View.VISIBLE);
                finalHolder.pause.setVisibility(View.GONE);
                finalHolder.start.setBackgroundResource(R.drawable.selector_secondary);
                finalHolder.start.setText(mContext.getResources().getString(R.string.download));
                finalHolder.pause.setBackgroundResource(R.drawable.selector_secondary);
                // The local name is the last path segment of the data URL, e.g.
                // ".../u-1700000000.data" gives "u-1700000000.data".
                final String appUrl = fh.getDataUrl();
                final String appUrlSplit[] = appUrl.split("/");
                finalHolder.start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("url = [" + appUrl + "]");
                        String localFilePath = Environment.getExternalStorageDirectory() + File.separator + "FH" + File.separator + "files" + File.separator;
                        // The folder and an empty file are created before the task starts.
                        FileManager.newFolder(new File(Environment.getExternalStorageDirectory() + File.separator + "FH" + File.separator + "files"));
                        localFilePath += appUrlSplit[appUrlSplit.length - 1];
                        FileManager.newFile(new File(localFilePath));
                        // The arguments are URL, local path and thread count, in the order
                        // doInBackground reads them. The count is passed as a string and parsed
                        // there.
                        new DownloadTask(v, fh).execute(appUrl, localFilePath, String.valueOf(4));
                    }
                });

                finalHolder.pause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalHolder.start.setVisibility(View.VISIBLE);
                        finalHolder.pause.setVisibility(View.GONE);
                        // The map only has an entry for this URL after a DownloadTask has run for
                        // it; a task still waiting for another one has nothing to pause.
                        Downloader downloader = downloaderMap.get(appUrl);
                        if (downloader != null) {
                            downloader.pause();
                        }
                    }
                });
                break;
            case 0:
                finalHolder.start.setVisibility(View.GONE);
                finalHolder.pause.setVisibility(View.GONE);
                break;
        }
        return convertView;
    }

    /**
     * Filled once per inflated view and reused by getView through the view's tag.
     */
    static class ViewHolder {
        TextView time;
        TextView fh;
        TextView fm;
        TextView start;
        TextView pause;
    }

    /**
     * 下载显示进度条
     */
    private void showProgress(final LoadInfo loadInfo, String url, final View button) {
        // Only the first call for a URL creates the bar. It is sized from the file size and starts
        // at the bytes already done. Later calls leave it unchanged, and the handler's arg1
        // amounts are added to it.
        ProgressBar pb = progressBarMap.get(url);
        if (pb == null) {
            // The row that holds the bar is two levels above the clicked button.
            View root = (View) button.getParent().getParent();
            pb = root.findViewById(R.id.pro_down);
            pb.setVisibility(View.VISIBLE);
            pb.setMax(loadInfo.getFileSize());
            pb.setProgress(loadInfo.getComplete());
            progressBarMap.put(url, pb);
        }
    }

    /**
     * Item下载任务，分配一个线程进行下载操作
     */
    class DownloadTask extends AsyncTask<String, Integer, LoadInfo> {
        /**
         * v is the clicked start button. urlStr and downloader are set in doInBackground and read
         * again in onPostExecute.
         */
        View v;
        Downloader downloader = null;
        String urlStr = null;
        FH fh = null;

        public DownloadTask(View v, FH fh) {
            this.v = v;
            this.fh = fh;
        }

        @Override
        protected void onPreExecute() {
            // The buttons are siblings of the clicked one, found through its direct parent.
            Button btn_start = ((View) this.v.getParent()).findViewById(R.id.btn_start);
            Button btn_pause = ((View) this.v.getParent()).findViewById(R.id.btn_pause);
            btn_start.setVisibility(View.GONE);
            btn_pause.setVisibility(View.VISIBLE);
        }

        @Override
        protected LoadInfo doInBackground(String... params) {
            this.urlStr = params[0];
            String localFilePath = params[1];
            int threadCount = Integer.parseInt(params[2]);
            // An existing Downloader for the URL is reused, so a paused or failed download resumes
            // with the same object. A new one is made, and stored, only when none exists.
            downloader = downloaderMap.get(this.urlStr);

            if (downloader == null) {
                downloader = new Downloader(this.urlStr, localFilePath, threadCount, mContext, mHandler, this.fh);
                downloaderMap.put(this.urlStr, downloader);
            }

            // A download already running yields null, so a second click starts nothing.
            if (downloader.isDownloading()) {
                return null;
            }
            return downloader.getDownloaderInfo();
        }

        @Override
        protected void onPostExecute(LoadInfo loadInfo) {
            // Runs on the main thread: the bar is registered before download starts. A null result
            // changes nothing.
            if (loadInfo != null) {
                showProgress(loadInfo, this.urlStr, this.v);
                downloader.download();
            }
        }
    }

    /**
     * Asks for an upload token and uploads only when "type" is true; optBoolean reads a missing
     * key as false. A failed request is reported as a failed upload, which shows the start button
     * again. mCall keeps only the latest request.
     */
    private void getToken(final Upload upload, final String path, final String name) {
        mCall = UrlManager.okHttp(mContext).path("api/userapp/qiniu.jsp").action("getUploadToken")
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject jsonObject = result.jsonObject(false);
                        if (jsonObject != null) {
                            // When type is false or missing, nothing else runs, and the row keeps
                            // showing pause with no upload in flight.
                            if (jsonObject.optBoolean("type")) {
                                String token = jsonObject.optString("token");
                                upload.uploadFile(path, name, token, true);
                            }
                        }
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) {
                        // Routes a failed token request through the row's own upload callback.
                        upload.getOnUpload().onFileFail(true);
                    }
                });
    }

    /**
     * Sends every field of the record as a request parameter. On success, with errorCode 0, the
     * server's heart_id (0 if absent) and status 0 are saved and both buttons are hidden. A server
     * error or a failed request shows start again. A response that is not JSON leaves the buttons
     * as they are.
     */
    private void setHeartAdd(final FH fh, final TextView mStart, final TextView mPause) {
        mCall = UrlManager.okHttp(mContext).path("api/userapp/fetalhealth.jsp")
                .action("setHeartAdd")
                .put("device_id", fh.getDeviceId())
                .put("voice_address", fh.getVoiceUrl())
                .put("app_code", fh.getUuid())
                .put("move_num", fh.getMovement())
                .put("move_data", fh.getMovementData())
                .put("start_time", fh.getStartTimestamp())
                .put("end_time", fh.getEndTimestamp())
                .put("pluse_avg", fh.getFhAvg())
                .put("taixinlv_jixian", fh.getFhBaseline())
                .put("zhenfu_bianyi", fh.getAmplitudeVariation())
                .put("zhouqi_bianyi", fh.getCyclicVariation())
                .put("jiasu", fh.getAccelerate())
                .put("xiaojiasu", fh.getSmallAcceleration())
                .put("jiansu", fh.getSlowDown())
                .put("data_address", fh.getDataUrl())
                .put("svd", fh.getSvd())
                .put("mvd", fh.getMvd())
                .put("total", fh.getTotalScore())
                .put("pre_day_num", fh.getPregnancyDays()).get(new OkHttpManager.Callback() {
            @Override
            public void failure(OkHttpManager.Result result) {
                mStart.setVisibility(View.VISIBLE);
                mPause.setVisibility(View.GONE);
            }

            @Override
            public void success(OkHttpManager.Result result) throws Exception {
                JSONObject json = result.jsonObject(false);
                if (json != null) {
                    // optInt reads a missing errorCode as 0, which counts as success.
                    if (json.optInt("errorCode") == 0) {
                        fh.setServerId(json.optInt("heart_id", 0));
                        fh.setStatus(0);
                        DBManager.updateFH(mContext, fh);
                        mStart.setVisibility(View.GONE);
                        mPause.setVisibility(View.GONE);

                    } else {
                        mStart.setVisibility(View.VISIBLE);
                        mPause.setVisibility(View.GONE);
                    }
                }

            }
        });
    }
}
