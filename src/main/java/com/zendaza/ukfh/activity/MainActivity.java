/*
 * Home screen that swaps between the monitoring and non-monitoring fragments, shows the pregnancy
 * age in its header, checks for updates and requests permissions. A timer fires every five
 * minutes. When Wi-Fi auto upload is on and Wi-Fi is connected, upload picks this month's records
 * with status 1, and a single-thread executor uploads each record's .data and .wav files, fetching
 * a token per file through getToken. Once both file URLs are set, setHeartAdd submits the record
 * and marks it uploaded. An EXTRA_EXIT intent extra or broadcast closes the activity.
 */
package com.zendaza.ukfh.activity;

import a.b.c.User;
import a.b.c.activity.BaseActivity;
import a.b.c.manager.BtSppManager;
import a.b.c.manager.DateManager;
import a.b.c.manager.LogManager;
import a.b.c.manager.OkHttpManager;
import a.b.c.manager.UpdateManager;
import a.b.c.manager.UrlManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.db.DBManager;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.fragment.FHMonitorFragment;
import com.zendaza.ukfh.fragment.FHNotMonitorFragment;
import com.zendaza.ukfh.qiniu.Upload;
import com.zendaza.ukfh.service.DownloaderService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Built in onCreate; onResume writes the week and day title into it.
     */
    private HeaderManager headerManager;

    /**
     * Used both as an intent extra, where true means finish, and as the broadcast action that
     * ReceiveBroadCast listens for.
     */
    public static final String EXTRA_EXIT = "EXTRA_EXIT";

    /**
     * Runs the per-record upload loop off the timer thread. Being single-threaded, it processes
     * batches from successive timer runs one after another.
     */
    private ExecutorService executorsUpload;

    /**
     * Fires the auto-upload check every 300000 ms (five minutes), starting at once; it is
     * cancelled in onDestroy.
     */
    private Timer timerUpload;

    private ReceiveBroadCast receiveBroadCast;

    private UpdateManager updateManager;

    /**
     * The pregnancy age in days. It is recomputed on every onResume and is static so other classes
     * can read it.
     */
    public static int pregnancyDays = 0;

    /** 未连接 **/
    public static final int NETWORKTYPE_INVALID = 0;
    /** wap网络 **/
    public static final int NETWORKTYPE_WAP = 1;
    /** wifi网络 **/
    public static final int NETWORKTYPE_WIFI = 2;

    /**
     * Used only to write the database row after the server accepts a record, so that write does
     * not run inside the network callback.
     */
    ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EXTRA_EXIT);
        // The receiver is registered before the EXTRA_EXIT check so that onDestroy, which always
        // unregisters it, has a matching registration even after the early finish.
        registerReceiver(receiveBroadCast, intentFilter);
        // Returning here leaves updateManager, headerManager and timerUpload unset.
        if (getIntent().getBooleanExtra(EXTRA_EXIT, false)) {
            finish();
            return;
        }
        updateManager = UpdateManager.newInstance(mActivity)
                .mode(0);
        headerManager = new HeaderManager()
                .init(mActivity)
                .left0(R.mipmap.ic_home_bar_whtie_48x48, "", new HeaderManager.HeaderCallback() {
                    @Override
                    public void callback(int position, HeaderManager headerManager) {
                        mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_MINE));
                    }
                })
                .right0(R.mipmap.ic_home_bar02_whtie_48x48, "", new HeaderManager.HeaderCallback() {
                    @Override
                    public void callback(int position, HeaderManager headerManager) {
                        // 4: 设备已连接
                        if (BtSppManager.getInstance(mActivity).getState() == 4) {
                            LogManager.tS(mActivity,getString(R.string.connected_see_history_tips));
                        } else {
                            mActivity.startActivity(ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_HISTORY_LIST_NEW));
                        }
                    }
                });
        // The non-monitoring fragment is the first screen; showMonitor and the back-key dialog
        // switch between the two fragments in the same container.
        showNotMonitor();

        executorsUpload = Executors.newSingleThreadExecutor();
        timerUpload = new Timer();
        // The task runs on the Timer's own background thread, so upload's database query runs
        // there too. The preference is read on every run, so turning WIFI_AUTO_UPLOAD on or off
        // takes effect at the next tick.
        timerUpload.schedule(new TimerTask() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                if (prefs.getBoolean("WIFI_AUTO_UPLOAD", false)) {
                    int type = getNetWorkType(mActivity);
                    //判断是否为WIFI网络，是则自动上传
                    if (type == NETWORKTYPE_WIFI) {
                        upload();
                    }
                }
            }
        }, 0, 300000);
        // Requests the four permission groups on each onCreate. The rationale only shows a toast,
        // and granting needs no further action.
        PermissionUtils.permission("CALENDAR", "MICROPHONE", "STORAGE", "LOCATION").rationale(new PermissionUtils.OnRationaleListener() {
            @Override
            public void rationale(UtilsTransActivity activity, PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
                ToastUtils.showShort("为了能正常使用基本功能,请授予相关权限");
            }
        }).callback(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                System.out.println("MainActivity.onDenied");
                // A permission denied forever can no longer be asked for by the system dialog, so
                // the app's details page in system settings is opened for the user to grant it
                // there.
                if (!permissionsDeniedForever.isEmpty()) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", AppUtils.getAppPackageName(), null));
                    startActivity(intent);
                }
                for (String data : permissionsDeniedForever) {
                    System.out.println("onDenied???" + data);
                }
            }
        }).request();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The update check runs each time the window is attached, after the manager has been told
        // of the attach.
        updateManager.onAttachedToWindow();
        updateManager.check();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        updateManager.onDetachedFromWindow();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handles an exit request sent to an instance that is already running; it is the
        // counterpart of the check in onCreate.
        if (intent.getBooleanExtra(EXTRA_EXIT, false)) {
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Today is formatted to yyyy-MM-dd and parsed back, so the gap is measured from today's
        // midnight. Dividing the millisecond gap by 86400000 gives whole days left until the
        // expected date, truncated toward zero. Example: a date 70 days ahead gives 280 - 70 =
        // 210.
        long expectDate = prefs.getLong("EXPECT_DATE", Long.MIN_VALUE);
        // 孕期按280天计算，减去距预产期的天数
        pregnancyDays = 280 - (int)((expectDate - DateManager.timestamp(DateManager.string(System.currentTimeMillis(), "yyyy-MM-dd"), "yyyy-MM-dd")) / (24 * 3600 * 1000));
        // 210 days becomes 30 weeks and 0 days; 215 becomes 30 weeks and 5 days.
        int weeks = pregnancyDays / 7;
        int day = pregnancyDays % 7;
        headerManager.title(weeks + " " + getString(R.string.unit_week) + " " + day + " " + getString(R.string.unit_day));
    }

    public void showMonitor() {
        // replace removes whatever fragment is in the container. commitAllowingStateLoss lets the
        // swap run even after the activity state has been saved, at the cost of the swap not being
        // restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FHMonitorFragment.newInstance(), "FHMonitorFragment")
                .commitAllowingStateLoss();
    }

    public void showNotMonitor() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FHNotMonitorFragment.newInstance(), "FHNotMonitorFragment")
                .commitAllowingStateLoss();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never finishes this activity. It either opens a dialog while monitoring or sends
        // the task to the background, and it returns true in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof FHMonitorFragment) {
                // While monitoring, the user chooses between keeping it running in the background
                // and stopping, which swaps back to the non-monitoring fragment.
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getString(R.string.dialog_index_back_msg))
                        .setPositiveButton(getString(R.string.running_background), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                moveTaskToBack(true);
                            }
                        })
                        .setNegativeButton(getString(R.string.stop_monitor), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showNotMonitor();
                            }
                        })
                        .create();
                dialog.show();
            } else {
                moveTaskToBack(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void upload() {
        long timestamp = System.currentTimeMillis();

        int year = DateManager.year(timestamp);
        int month = DateManager.month(timestamp);

        // The start bound is the first of the current month with a zero-padded month, e.g. month 3
        // gives "-03-01".
        String startTime = year + "-";
        if (month < 10) {
            startTime += "0";
        }
        startTime += month + "-01";

        // In month 12 the end bound rolls over to month 1 of the next year, so the range always
        // spans one whole month.
        int nextMonth = month + 1;
        int nextYear = year;
        if (nextMonth > 12) {
            nextYear++;
            nextMonth = 1;
        }
        String endTime = nextYear + "-" + nextMonth + "-01";
        //先获取当前月的列表数据
        // The bounds are converted to seconds for the query. userId must be numeric, otherwise
        // Integer.valueOf throws NumberFormatException.
        ArrayList<FH> arrayData = DBManager.queryFHList(mActivity, Integer.valueOf(new User(mActivity).userId), DateManager.timestamp(startTime, "yyyy-MM-dd") / 1000, DateManager.timestamp(endTime, "yyyy-MM-dd") / 1000);
        //在数据中筛选出状态为1的数据
        ArrayList<FH> arrayUpload = new ArrayList<>();
        // Only records with status 1 are collected. setHeartAdd sets status 0 on success, so a
        // record is sent again on each run until the server accepts it.
        if (arrayData.size() > 0) {
            for (int i = 0; i < arrayData.size(); i++) {
                if (arrayData.get(i).getStatus() == 1) {
                    arrayUpload.add(arrayData.get(i));
                }
            }
        }
        //遍历需要上传的数据
        if (arrayUpload.size() > 0) {
            // The whole batch goes to one task on executorsUpload, so the timer thread returns
            // right after the query.
            executorsUpload.execute(new Runnable() {
                @Override
                public void run() {
                    for (int j = 0; j < arrayUpload.size(); j++) {
                        FH fh = arrayUpload.get(j);
                        // Each record gets its own Upload and listener, so the callbacks below
                        // change only this record's fh; both files of the record share that
                        // Upload.
                        Upload upload = new Upload(mActivity);
                        User user = new User(mActivity);
                        // Set when a file's token request or upload fails: the wait for both ends.
                        AtomicBoolean failed = new AtomicBoolean();
                        // Both files are named userId-startTimestamp with a .data or .wav suffix
                        // and are read from FH/files on external storage.
                        String dataName = user.userId + "-" + fh.getStartTimestamp() + ".data";
                        File dataFile = new File(Environment.getExternalStorageDirectory(), "FH" + File.separator + "files" + File.separator + user.userId + "-" + fh.getStartTimestamp() + ".data");
                        String voiceName = user.userId + "-" + fh.getStartTimestamp() + ".wav";
                        File voiceFile = new File(Environment.getExternalStorageDirectory(), "FH" + File.separator + "files" + File.separator + user.userId + "-" + fh.getStartTimestamp() + ".wav");
                        upload.setOnUpload(new Upload.OnUpload() {
                            @Override
                            public void onFileSpeed(String speed) {

                            }

                            @Override
                            public void onFileSuccess(String key) {
                                //多文件上传需要控制状态
                                Log.e("上传成功", "-----" + key);
                                Log.e("状态", "" + fh.getStatus());
                                // The key is split on dots to tell the two files apart: a key of
                                // the form userId-timestamp.wav gives spec[1] "wav", while a .data
                                // key gives "data" and takes the else branch.
                                String[] spec = key.split("\\.");
                                if (spec.length > 0) {
                                    if (spec[1].equals("wav")) {
                                        // The stored URL is DownloaderService.prefix followed by
                                        // the key.
                                        fh.setVoiceUrl(DownloaderService.prefix + key);
                                        //等待两个文件都上传完成后再提交记录
                                        Timer timerChack = new Timer();
                                        // Polling starts only after the .wav succeeds. Every 200
                                        // ms it checks whether the .data URL has also arrived; it
                                        // submits and stops once both are non-empty, or stops
                                        // without submitting once either file has failed.
                                        timerChack.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (!fh.getVoiceUrl().equals("") && !fh.getDataUrl().equals("")) {
                                                    Log.e("-----", "VoiceUrl:" + fh.getVoiceUrl());
                                                    Log.e("-----", "DataUrl:" + fh.getDataUrl());
                                                    setHeartAdd(fh);
                                                    timerChack.cancel();
                                                } else if (failed.get()) {
                                                    timerChack.cancel();
                                                }
                                            }
                                        }, 0, 200);
                                    } else {
                                        fh.setDataUrl(DownloaderService.prefix + key);
                                    }
                                }
                                // The URL is saved after each file, so a finished file's URL is in
                                // the database even if the other file fails.
                                DBManager.updateFH(mActivity, fh);
                            }

                            @Override
                            public void onFileFail(boolean r) {
                                failed.set(true);
                            }

                            @Override
                            public void onFileLastOffset(int offset) {

                            }
                        });
                        // Both token requests start back to back without waiting, so the two files
                        // can finish in either order; the polling timer above handles that.
                        getToken(upload, dataFile.getPath(), dataName);
                        getToken(upload, voiceFile.getPath(), voiceName);
                    }
                }
            });
        }

    }

    /**
     * Asks the server for an upload token and, with it, starts the upload of one file. mCall is
     * reassigned on each call, so it refers only to the latest request.
     */
    private void getToken(Upload upload, String file, String name) {
        mCall = UrlManager.okHttp(mActivity)
                .path("api/userapp/qiniu.jsp")
                .action("getUploadToken")
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject object = result.jsonObject(false);
                        if (object != null) {
                            boolean type = object.optBoolean("type");
                            // The token is used only when the response has "type" true. Otherwise
                            // that file is not uploaded and is reported as a failed upload.
                            if (type) {
                                String token = object.optString("token");
                                upload.uploadFile(file, name, token, false);
                                return;
                            }
                        }
                        upload.getOnUpload().onFileFail(true);
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) {
                        upload.getOnUpload().onFileFail(true);
                    }
                });
    }

    /**
     * Sends the record's measured fields and both file URLs to the server. If the request fails,
     * or errorCode is not 0, nothing changes and the record keeps status 1, so a later timer run
     * in the same month uploads and submits it again.
     */
    private void setHeartAdd(FH fh) {

        mCall = UrlManager.okHttp(mActivity)
                .path("api/userapp/fetalhealth.jsp")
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
                .put("pre_day_num", fh.getPregnancyDays())
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject object = result.jsonObject(false);
                        if (object != null) {
                            int errorCode = object.optInt("errorCode");
                            if (errorCode == 0) {
                                // A response without heart_id stores 0 as the server id.
                                fh.setServerId(object.optInt("heart_id", 0));
                                // update status and progress
                                fh.setStatus(0);
                                // The status and both progress fields change only in memory until
                                // the queued updateFH writes them.
                                fh.setProgress(-1);
                                fh.setProgress_size(-1);
                                singleThreadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        DBManager.updateFH(mActivity, fh);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) {

                    }
                });
    }

    /**
     * 获取当前的网络状态 ：没有网络:0 移动网络:1 WIFI网络:2
     */
    private int getNetWorkType(Context context) {
        // Starts as NETWORKTYPE_INVALID and stays so when there is no active, connected network.
        int netWorkType = NETWORKTYPE_INVALID;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String type = networkInfo.getTypeName();
            // Any other connected type, such as Ethernet, stays NETWORKTYPE_INVALID, so auto
            // upload runs only on Wi-Fi.
            if (type.equalsIgnoreCase("WIFI")) {
                netWorkType = NETWORKTYPE_WIFI;
            } else if (type.equalsIgnoreCase("MOBILE")) {
                netWorkType = NETWORKTYPE_WAP;
            }
        }
        return netWorkType;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made at the very start of onCreate.
        unregisterReceiver(receiveBroadCast);
        // Not made when a launch carrying EXTRA_EXIT finished early.
        if (timerUpload != null) {
            // Cancelling stops future runs of the auto-upload check; a run already in progress
            // finishes.
            timerUpload.cancel();
        }
    }

    /**
     * Finishes the activity on any broadcast it receives, and onCreate registers it only for the
     * EXTRA_EXIT action. It is an inner class so it can reach mActivity.
     */
    public class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mActivity.finish();
        }
    }
}
