/*
 * A bound foreground service that downloads an FH record's data file to external storage, and
 * uploads a record's data and wav files before posting the record's measurements to a server.
 * Callers bind, get the service from MyBinder.getService, register an onArrayData listener and the
 * record list, then call startDown, pauseDwon or onUpload. Downloads run through DownloadTask,
 * which reuses one Downloader per URL from a concurrent map; progress messages reach mHandler,
 * which adds to the record's progress and saves it once complete. Uploads fetch a token per file
 * and record each resulting URL; once both URLs exist, setHeartAdd posts the record. Progress and
 * failure changes are pushed to the listener.
 */
package com.zendaza.ukfh.service;

import a.b.c.User;
import a.b.c.manager.FileManager;
import a.b.c.manager.LogManager;
import a.b.c.manager.OkHttpManager;
import a.b.c.manager.UrlManager;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.MainActivity;
import com.zendaza.ukfh.db.DBManager;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.download.Downloader;
import com.zendaza.ukfh.download.LoadInfo;
import com.zendaza.ukfh.qiniu.Upload;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 必须在Manifest.xml声明Service: <service android:name=".DownloaderService"></service>
 */
public class DownloaderService extends Service {
    private final String TAG = "Service--->";

    /**
     * One binder instance, so every bound client gets this same service object through getService.
     */
    private final IBinder binder = new MyBinder();
    private Notification notification;
    /**
     * One worker thread, so DBManager.updateFH calls from the handler and from setHeartAdd run in
     * order, off the main thread.
     */
    ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();


    /**
     * Service onCreate--->创建Service
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because the handler, the upload callbacks and the HTTP calls all use mContext,
        // so they rely on onCreate having run.
        mContext = this;
        Log.d(TAG, "onCreate");
        //使用Builder类创建Notification
        Notification.Builder builder = new Notification.Builder(this);
        //点击通知打开MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_home_bangding_pink_28x28);
        builder.setTicker("Foreground Service Start");
        builder.setContentTitle("胎心");
        builder.setContentText("正在上传下载文件");
        //将Service设置为前台服务
        notification = builder.build();
        // Shows the notification built above with id 1 and keeps the service in the foreground
        // while uploads and downloads run.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Service onDestroy--->销毁Service
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Passing false removes foreground status but leaves the notification on screen.
        stopForeground(false);
    }

    /**
     * Service onLowMemory--->销毁Service
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        onDestroy();
    }

    /**
     * Activity--->Service重新绑定时
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind");
    }

    /**
     * @deprecated
     * 该方法已被onStartCommand()替代
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "onStart");
    }
    /**
     * startService启动时调用
     * 返回START_STICKY：当Service被系统杀死后，系统会重新创建Service，并执行到该方法，但不会传递Intent对象
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand-->flags=" + flags + "  startId=" + startId);
        return START_STICKY;
    }

    /**
     * Activity--->Service解除绑定时
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Activity调用bindService时执行
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Returns the shared binder; no per-client state is kept.
        return binder;
    }

    // 需要一个Handler来对数据进行更新
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 is a progress report whose arg1 is added to the stored progress as an
            // increment. For example, progress 300 plus arg1 200 with progress_size 500 gives 500,
            // which reaches the size, so status becomes 0 and the record is saved.
            if (msg.what == 1) {
                int completeSize = msg.arg1;
                final FH fh = (FH) msg.getData().getSerializable("FH");
                if (fh != null) {
                    fh.setProgress(fh.getProgress() + completeSize);
                    if (fh.getProgress() >= fh.getProgress_size()) {  //下载完成
                        fh.setStatus(0);
                        // The database write goes to the single worker thread so the main thread
                        // that runs this handler is not blocked.
                        singleThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                DBManager.updateFH(mContext, fh);
                            }
                        });
                    }
                    // The listener receives the record after every increment, not only when it
                    // completes.
                    if (onArrayData != null)
                        onArrayData.getArray(fh);
                }

            } else if (msg.what == 2) {
                FH fh = (FH) msg.getData().getSerializable("FH");

                // what 2 is a failed download; progress -1 is the failure mark the listener sees,
                // followed by a toast.
                fh.setProgress(-1);
                Refresh(fh);
                LogManager.tS(mContext, mContext.getString(R.string.download_failure));
            }
        }
    };

    /**
     * When no listener has been set, updates are simply dropped.
     */
    private onArrayData onArrayData;


    public void setOnArrayData(DownloaderService.onArrayData onArrayData) {
        this.onArrayData = onArrayData;
    }

    public interface onArrayData {
        void getArray(FH fh);
    }

    /**
     * Must be set through setArrayList before pauseDwon is called, since pauseDwon reads it
     * directly.
     */
    private ArrayList<FH> arrayList;

    public void setArrayList(ArrayList<FH> arrayList) {
        this.arrayList = arrayList;
    }

    // 每个url的Downloader会放入这个Map中; filled on a worker thread, read on the main thread
    private Map<String, Downloader> downloaderMap = new ConcurrentHashMap<String, Downloader>();

    /**
     * Builds the target path as external storage/FH/files/<userId>-<startTimestamp>.data, creating
     * the folder and file first; for user 7 and timestamp 1000 the file is 7-1000.data. The
     * download then runs with four threads.
     */
    public void startDown(FH fh) {
        String url = fh.getDataUrl();
        System.out.println("url = [" + url + "]");
        String path = Environment.getExternalStorageDirectory() + File.separator + "FH" + File.separator + "files" + File.separator;
        FileManager.newFolder(new File(Environment.getExternalStorageDirectory() + File.separator + "FH" + File.separator + "files"));
        User user = new User(this);
        path = path + user.userId + "-" + fh.getStartTimestamp() + ".data";
        //在本地创建文件
        FileManager.newFile(new File(path));
        // 启动AsyncTask执行下载
        DownloadTask task = new DownloadTask(fh);
        // AsyncTask parameters are all strings, so the thread count is passed as "4" and parsed
        // back in doInBackground.
        task.execute(url, path, String.valueOf(4));
    }

    public DownloaderService() {
    }

    /**
     * Replaces each list entry whose id matches with the given record, then pauses that URL's
     * Downloader; if none was ever created there is nothing to pause.
     */
    public void pauseDwon(FH fh) {
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).getId() == fh.getId())
                arrayList.set(i, fh);
        }
        Downloader downLoader = downloaderMap.get(fh.getDataUrl());
        if (downLoader != null) {
            downLoader.pause();
        }
    }

    /**
     * Looks up or creates the Downloader off the main thread, then starts it from onPostExecute on
     * the main thread.
     */
    class DownloadTask extends AsyncTask<String, Integer, LoadInfo> {
        Downloader downloader = null;
        String urlStr = null;
        FH fh;

        public DownloadTask(FH fh) {
            this.fh = fh;
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected LoadInfo doInBackground(String... params) {
            urlStr = params[0];
            String path = params[1];
            int threadCount = Integer.parseInt(params[2]);
            // 同一url只创建一个Downloader
            if ((downloader = downloaderMap.get(urlStr)) == null) {
                // mHandler belongs to the main thread, so the Downloader's progress and failure
                // messages arrive in handleMessage there. The map keeps this Downloader, so a
                // later start for the same URL reuses it.
                downloader = new Downloader(urlStr, path, threadCount, DownloaderService.this.getApplicationContext(), mHandler, fh);
                downloaderMap.put(urlStr, downloader);
            }
            // If the URL is already downloading, null makes onPostExecute do nothing, so a second
            // startDown does not launch it twice.
            if (downloader.isDownloading()) {
                return null;
            }
            return downloader.getDownloaderInfo();
        }


        @Override
        protected void onPostExecute(LoadInfo loadInfo) {
            // Seeds progress with the bytes already complete and the total size before download
            // starts, so the handler's increments build on the resumed position.
            if (loadInfo != null) {
                fh.setProgress(loadInfo.getComplete());
                fh.setProgress_size(loadInfo.getFileSize());
                downloader.download();
            }

        }
    }


    public interface ServiceInterface {
        public DownloaderService getService();
    }

    private Context mContext;
    /**
     * Holds only the latest request; each getToken and setHeartAdd call overwrites it.
     */
    protected Call mCall;
    private static final int NOTIFICATION_ID = 1;

    //上传文件的下载地址前缀
    public static String prefix = "http://files.example/";

    public class MyBinder extends Binder implements ServiceInterface {
        @Override
        public DownloaderService getService() {
            return DownloaderService.this;
        }
    }

    //后台上传
    public void onUpload(final FH fh, final boolean auto) {
        // One Upload per call; its listener below serves both the data and wav uploads.
        final Upload upload = new Upload(mContext);

        User user = new User(this);
        // Same naming scheme as startDown, so the .data file uploaded here is the one stored on
        // download.
        final String dataFileName = user.userId + "-" + fh.getStartTimestamp() + ".data";

        final File dataFile = new File(Environment.getExternalStorageDirectory(), "FH" + File.separator + "files" + File.separator + (user.userId + "-" + fh.getStartTimestamp() + ".data"));
        final String voiceFileName = user.userId + "-" + fh.getStartTimestamp() + ".wav";
        final File voiceFile = new File(Environment.getExternalStorageDirectory(), "FH" + File.separator + "files" + File.separator + (user.userId + "-" + fh.getStartTimestamp() + ".wav"));
        fh.setProgress_size(95);
        upload.setOnUpload(new Upload.OnUpload() {
            @Override
            public void onFileSpeed(String speed) {

            }

            @Override
            public void onFileLastOffset(int offset) {
                Log.e("进度---", offset + "");
                // Each reported offset is added to progress and the record is pushed to the
                // listener.
                fh.setProgress(fh.getProgress() + offset);
                if (onArrayData != null)
                    onArrayData.getArray(fh);
            }

            @Override
            public void onFileSuccess(String key) {
                Log.e("上传成功", "-----" + key);
                Log.e("状态", fh.getStatus() + "");
                // The key is split on dots and the second part decides which URL is set; for
                // example "7-1000.wav" gives ["7-1000", "wav"] and sets the voice URL.
                String[] s = key.split("\\.");
                if (s.length > 0) {
                    if (s[1].equals("wav")) {
                        fh.setVoiceUrl(prefix + key);
                        // The two uploads finish in any order, so this polls every 200 ms from now
                        // and calls setHeartAdd once, when both URLs are non-empty, then stops. It
                        // also stops once a failed upload or token request set the size to -1.
                        final Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (!fh.getVoiceUrl().equals("") && !fh.getDataUrl().equals("")) {
                                    Log.e("-----", "VoiceUrl:" + fh.getVoiceUrl());
                                    Log.e("-----", "DataUrl:" + fh.getDataUrl());
                                    setHeartAdd(fh);
                                    t.cancel();
                                } else if (fh.getProgress_size() == -1) {
                                    t.cancel();
                                }
                            }
                        }, 0, 200);
                    } else {
                        // Any other extension is treated as the data file; the wav branch's timer
                        // waits for this URL.
                        fh.setDataUrl(prefix + key);
                    }
                }
                // Saved after each file succeeds, on the callback's own thread rather than the
                // worker thread.
                DBManager.updateFH(mContext,fh);
            }

            @Override
            public void onFileFail(boolean isFail) {
                // Both values become -1; the size of -1 is also what stops the polling timer in
                // the wav branch.
                fh.setProgress(-1);
                fh.setProgress_size(-1);
                Refresh(fh);
            }
        });
        //获取token
        if (auto) {
            // The two token requests run independently, so their uploads may finish in either
            // order.
            getToken(upload, dataFile.getPath(), dataFileName);
            getToken(upload, voiceFile.getPath(), voiceFileName);
        } else {
            // With auto false nothing is uploaded: the current record is pushed to the listener
            // and the upload is cancelled.
            Refresh(fh);
            upload.cancelUpload();
        }

    }

    /**
     * Forwards the record to the listener when one is set.
     */
    private void Refresh(FH fh) {
        if (onArrayData != null)
            onArrayData.getArray(fh);
    }

    //获取token
    private void getToken(final Upload upload, final String path, final String name) {
        // Sends a GET with action getUploadToken; a successful reply carries the token used to
        // upload this one file.
        mCall = UrlManager.okHttp(mContext).path("api/userapp/qiniu.jsp").action("getUploadToken").get(new OkHttpManager.Callback() {
            @Override
            public void success(OkHttpManager.Result result) throws Exception {
                JSONObject object = result.jsonObject(false);
                if (object != null) {
                    // The file is uploaded only when "type" is true; other replies change nothing.
                    // A failed request is told like a failed upload (failure below).
                    if (object.optBoolean("type")) {
                        //获取token成功
                        String token = object.optString("token");
                        upload.uploadFile(path, name, token, true);    //上传文件
                    }
                }
            }

            @Override
            public void failure(OkHttpManager.Result result) {
                //获取token失败
                upload.getOnUpload().onFileFail(true);
            }
        });
    }

    //设置胎心信息
    private void setHeartAdd(final FH fh) {
        // Sends every measurement field of the record, including both uploaded file URLs, so it is
        // called only from the timer once both URLs are set.
        mCall = UrlManager.okHttp(mContext).path("api/userapp/fetalhealth.jsp").action("setHeartAdd")
                .put("device_id", fh.getDeviceId())                                   //android:胎心仪ID
                .put("voice_address", fh.getVoiceUrl())                     //android:wav在七牛的下载链接
                .put("app_code", fh.getUuid())                              //android:app唯一识别码
                .put("move_num", fh.getMovement())                          //android:胎动次数
                .put("move_data", fh.getMovementData())                     //android:胎动上传的数据
                .put("start_time", fh.getStartTimestamp())              //android:测量开始时间
                .put("end_time", fh.getEndTimestamp())                  //android:测量结束时间
                .put("pluse_avg", fh.getFhAvg())                            //android:FH数据平均值
                //胎心基线
                .put("taixinlv_jixian", fh.getFhBaseline())
                //振幅变异
                .put("zhenfu_bianyi", fh.getAmplitudeVariation())
                //周期变异
                .put("zhouqi_bianyi", fh.getCyclicVariation())
                //瞬时加速个数
                .put("jiasu", fh.getAccelerate())
                //持续微加速个数
                .put("xiaojiasu", fh.getSmallAcceleration())
                //瞬时减速个数
                .put("jiansu", fh.getSlowDown())
                .put("data_address", fh.getDataUrl())                       //android:data文件在七牛的下载链接
                .put("svd", fh.getSvd())                                    //android:胎动强度
                .put("mvd", fh.getMvd())                                    //胎动强度分级
                .put("total", fh.getTotalScore())                           //产检信息总指标的评分
                .put("pre_day_num", fh.getPregnancyDays())
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject object = result.jsonObject(false);
                        if (object != null) {
                            // optInt returns 0 when error_code is absent, so a reply without it is
                            // also handled as success. On success the server id comes from
                            // heart_id (0 if missing), status becomes 0, progress and size reset
                            // to -1, and the record is saved and pushed.
                            if (object.optInt("error_code") == 0) {
                                //上传胎心信息成功
                                fh.setServerId(object.optInt("heart_id", 0));
                                fh.setStatus(0);
                                fh.setProgress(-1);
                                fh.setProgress_size(-1);
                                singleThreadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        DBManager.updateFH(mContext, fh);
                                    }
                                });
                                Refresh(fh);
                            } else {
                                // A non-zero error code sets only progress to -1; progress_size
                                // keeps its value.
                                fh.setProgress(-1);
                                Refresh(fh);
                            }
                        }
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) {
                        //上传胎心信息失败
                        fh.setProgress(-1);
                        // A failed request sets both progress and size to -1, the same mark as a
                        // failed file upload.
                        fh.setProgress_size(-1);
                        Refresh(fh);
                    }
                });
    }

}
