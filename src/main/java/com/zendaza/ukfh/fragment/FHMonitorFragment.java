/*
 * Runs one fetal heart monitoring session over a Bluetooth serial link. data() receives raw device
 * packets, waits for a handshake marker, drops any packet that carries a charging marker, and
 * splits each frame into voice samples, a movement flag, a heart-rate byte and a battery byte.
 * Voice is played live through an AudioTrack. Between start() and confirmStop(), voice and the raw
 * packets are also written, on their own single-thread executors, to a .wav and a .data file named
 * by user id and start second. Heart-rate values feed a 240-point chart and, while recording, the
 * list that save() averages, analyses and stores. play() replays the saved .data file with the
 * same frame rules, and save() queues behind the stream close that confirmStop() puts on the voice
 * executor.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.User;
import a.b.c.fragment.BaseFragment;
import a.b.c.manager.BtSppManager;
import a.b.c.manager.DateManager;
import a.b.c.manager.DimenManager;
import a.b.c.manager.FileManager;
import a.b.c.manager.LogManager;
import a.b.c.widget.WaveView;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.unicare.sdk.library.Unicare;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.MainActivity;
import com.zendaza.ukfh.db.DBManager;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.handler.HeartRateChart240Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered in onCreate() as both the state and data callback of the BtSppManager. data() and
 * state() are called from the link's side, while clicks and dialog buttons run on the UI thread.
 */
public class FHMonitorFragment extends BaseFragment implements View.OnClickListener,
        BtSppManager.StateCallback, BtSppManager.DataCallback {
    private User user;
    private TextView tvFH;
    private TextView tvFM;
    private TextView tvTime;
    private TextView tvStop;
    private TextView tvStart;
    private ViewGroup layoutRetry;
    private ViewGroup layoutComplete;
    private ImageView ivStartPause;
    private BluetoothDevice bluetoothDevice;
    private BtSppManager btSppManager;
    private PowerManager.WakeLock wakeLock;        //禁止休眠keeplive
    private AudioTrack audioTrack;                 //音轨
    private MediaPlayer mediaPlayer;               //音频文件播放类

    //线程池
    private ExecutorService executorVoice;
    private ExecutorService executorSaveVoice;
    private ExecutorService executorSaveData;
    private ExecutorService executorChart;

    /**
     * Incremented once per accepted heart-rate byte while recording. It is shown as mm:ss and
     * added to startTimestamp to give endTimestamp.
     */
    private int sec;                                   //已检测秒数
    /**
     * Movements counted during recording, only while isEnableRecordFM is set; each count clears it
     * until parseHeartRate() reopens it.
     */
    private int fm;
    /**
     * Position inside the current device frame. It is 0 before any frame, 1 at a start byte, -1
     * after an end byte, and counts up for each payload byte. It persists across packets, so a
     * frame split between two packets is still parsed.
     */
    private int dataCount;
    /**
     * Match state for the charging marker. It persists across calls, so a marker split between
     * packets is still found.
     */
    private int chargingCount;
    /**
     * Match state for the handshake marker, kept across packets like chargingCount.
     */
    private int initConnectCount;
    /**
     * sec value at which the movement gate last reopened. Its 180-second block decides when the
     * gate may reopen again; 0 means not yet opened in this session.
     */
    private int preSwitchFMSec;
    /**
     * Start time in epoch seconds. It names both session files and locates them again in play(),
     * save() and retry().
     */
    private long startTimestamp;
    private long endTimestamp;
    private boolean isEnableRecordFM;
    /**
     * Set by start() only after both files open, and cleared by confirmStop() and onDestroy(). It
     * gates the second count, fhArrayList and all file writes.
     */
    private boolean startSaveVoiceAndData;             //是否开始检测
    // The play flags are shared with the replay thread, so each change is seen there at once.
    private volatile boolean isPlayStart;
    private volatile boolean isPlayEnd;
    private volatile boolean isPlay;                   //是否进行播放
    /**
     * Also set again by the reconnect button of the state 5 dialog, so parsing waits for a new
     * handshake.
     */
    private boolean isInitConnected = true;            //等待设备初始化连接
    /**
     * Once set by confirmStop() or onDestroy(), data() drops every packet and state 5 opens no
     * dialog. Nothing in this class clears it.
     */
    private boolean stopReceiveData;
    /**
     * Keeps the low-power warning to one per fragment; it is never reset.
     */
    private boolean isShowLowPower;
    /**
     * While true, live playback tasks return without writing, so the alarm is heard alone.
     */
    private boolean isContinuePlay;
    private FileOutputStream voiceOutputStream;
    private FileOutputStream dataOutputStream;
    private FileInputStream dataInputStream;

    private ProgressDialog connectProgressDialog;
    private ProgressDialog saveProgressDialog;
    private ObjectAnimator animator;

    private HeartRateChart240Handler heartRateChart240Handler;
    /**
     * Touched only inside tasks on executorChart, so a single thread owns it. The chart handler
     * receives copies.
     */
    private ArrayList<Integer> chartArrayList = new ArrayList<>();      //图表
    /**
     * FIFO of playback-ready 8-bit samples, drained from the front in chunks of voiceBufferSize.
     */
    private ArrayList<Byte> voiceArrayList = new ArrayList<>();         //语音数据(仅接收)
    /**
     * Raw packet bytes waiting to be written to the .data file in chunks of at least
     * voiceBufferSize.
     */
    private ArrayList<Byte> dataArrayList = new ArrayList<>();          //语音+心率原始数据
    /**
     * One value per recorded heart-rate byte, 0 included, analysed by save().
     */
    private ArrayList<Integer> fhArrayList = new ArrayList<>();         //胎心数据

    /**
     * Minimum AudioTrack buffer for 4000 Hz mono 8-bit output. It also serves as the chunk size
     * for live playback, voice file writes, .data writes and replay reads.
     */
    private int voiceBufferSize;

    /**
     * Attaches an empty arguments bundle; nothing reads an argument from it.
     */
    public static FHMonitorFragment newInstance() {
        FHMonitorFragment fragment = new FHMonitorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager's callbacks are replaced here with this fragment. onDestroy() clears them
        // again, which the screen opened by retry() depends on.
        btSppManager = BtSppManager.getInstance(mActivity);
        btSppManager.onCreate(savedInstanceState);
        btSppManager.setStateCallback(this);
        btSppManager.setDataCallback(this);

        // Looping alarm for the low-power warning. It is released either by that dialog's button
        // or by onDestroy().
        mediaPlayer = MediaPlayer.create(mActivity, R.raw.alarm);
        mediaPlayer.setLooping(true);   //循环播放

        PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // A full wake lock is held from creation until onDestroy() releases it, so the device does
        // not sleep during a session.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getName());
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (wakeLock != null) {
            wakeLock.release();
        }

        // shutdownNow discards tasks still queued, so pending voice and data chunks are not
        // written. The isShutdown checks in the producers then keep them from submitting new work,
        // which would throw RejectedExecutionException.
        if (executorVoice != null) {
            executorVoice.shutdownNow();
        }

        if (executorSaveVoice != null) {
            executorSaveVoice.shutdownNow();
        }

        if (executorSaveData != null) {
            executorSaveData.shutdownNow();
        }

        if (executorChart != null) {
            executorChart.shutdownNow();
        }

        if (animator != null) {
            animator.cancel();
        }

        // The link is stopped and all three callbacks cleared, so this instance receives nothing
        // once a new screen registers its own.
        if (btSppManager != null) {
            btSppManager.onDestroy();
            btSppManager.stop();
            btSppManager.setDataCallback(null);
            btSppManager.setStateCallback(null);
            btSppManager.setDiscoveryCallback(null);
        }

        try {
            if (voiceOutputStream != null) {
                voiceOutputStream.close();
            }
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            if (audioTrack != null) {
                audioTrack.release();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Setting isPlayEnd ends a running replay loop at its next check, even mid-file.
        startSaveVoiceAndData = false;
        stopReceiveData = true;
        isPlayStart = false;
        isPlayEnd = true;

        // The alarm player is released here unless its dialog's button already did.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_fh_monitor, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        user = new User(mActivity);

        tvFH = view.findViewById(R.id.tv_fh);
        tvFM = view.findViewById(R.id.tv_fm);
        TextView tvDate = view.findViewById(R.id.tv_date);
        tvTime = view.findViewById(R.id.tv_time);
        tvStart = view.findViewById(R.id.tv_start);
        tvStop = view.findViewById(R.id.tv_stop);
        layoutRetry = view.findViewById(R.id.layout_retry);
        ivStartPause = view.findViewById(R.id.iv_start_pause);
        layoutComplete = view.findViewById(R.id.layoutComplete);

        WaveView mWaveView = view.findViewById(R.id.waveView);
        // The animator shifts the wave phase from 0 to 1 every 2 s without end, until onDestroy()
        // cancels it.
        mWaveView.setWaterLevelRatio(0.4f);
        mWaveView.setBorder((int)DimenManager.dp2px(mActivity, 12f), mActivity.getResources().getColor(R.color.divider));
        animator = ObjectAnimator.ofFloat(mWaveView,"waveShiftRatio", 0f, 1f);
        animator.setRepeatCount(ObjectAnimator.INFINITE);        //无限循环
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());   //线性，匀速
        animator.start();

        view.findViewById(R.id.tv_start).setOnClickListener(this);
        view.findViewById(R.id.tv_stop).setOnClickListener(this);
        view.findViewById(R.id.tv_retry).setOnClickListener(this);
        view.findViewById(R.id.tv_save).setOnClickListener(this);
        view.findViewById(R.id.iv_start_pause).setOnClickListener(this);

        tvDate.setText(DateManager.string(System.currentTimeMillis(), "yyyy-MM-dd"));
        // MainActivity.pregnancyDays is rounded up to whole weeks: 203 gives 29 and 204 gives 30.
        // Below 30, the movement count shows "---" instead of 0.
        int weeks = MainActivity.pregnancyDays % 7 == 0 ?
                MainActivity.pregnancyDays / 7:
                MainActivity.pregnancyDays / 7 + 1;
        if ((weeks < 30)) {
            tvFM.setText("---");
        } else {
            tvFM.setText("0");
        }

        // Not cancellable by the user: it closes only when state 3 or 4 dismisses it.
        connectProgressDialog = new ProgressDialog(mActivity);
        connectProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        connectProgressDialog.setMessage(getString(R.string.dialog_bind_device_ing));
        connectProgressDialog.setCanceledOnTouchOutside(false);
        connectProgressDialog.setCancelable(false);

        // Closed only by the UI step at the end of the save task.
        saveProgressDialog = new ProgressDialog(mActivity);
        saveProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        saveProgressDialog.setMessage(getString(R.string.dialog_save_data_ing));
        saveProgressDialog.setCanceledOnTouchOutside(false);
        saveProgressDialog.setCancelable(false);

        //voiceBufferSize 为播放缓冲区的大小
        voiceBufferSize = AudioTrack.getMinBufferSize(4000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);
        // Output is 8-bit unsigned PCM at 4000 samples per second, matching the header that
        // voiceHeader() writes. The track is started once here and then fed chunks by
        // operateVoice() and the replay thread.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 4000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, voiceBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(1.0f, 1.0f);
        audioTrack.play();

        // Each executor has one thread, so its tasks run in submission order. File chunks
        // therefore stay in order, and a stream's close runs after its last queued write.
        executorVoice = Executors.newSingleThreadExecutor();
        executorSaveVoice = Executors.newSingleThreadExecutor();
        executorSaveData = Executors.newSingleThreadExecutor();
        executorChart = Executors.newSingleThreadExecutor();

        String deviceMac = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("DEVICE_MAC", "");
        // Connection is attempted only when openBluetooth() reports true; otherwise no spinner
        // shows and no packets arrive.
        if (btSppManager.openBluetooth()) {
            btSppManager.start();
            bluetoothDevice = btSppManager.getBluetoothAdapter().getRemoteDevice(deviceMac);
            btSppManager.connect(bluetoothDevice);
            if (!connectProgressDialog.isShowing()) {
                connectProgressDialog.show();
            }
        }

        LineChart lineChart = view.findViewById(R.id.lineChartView);
        heartRateChart240Handler = new HeartRateChart240Handler(mActivity, lineChart);
        heartRateChart240Handler.init();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_start) {
            start();
        } else if (id == R.id.tv_stop) {
            confirmStop();
        } else if (id == R.id.tv_retry) {
            retry();
        } else if (id == R.id.tv_save) {
            save();
        } else if (id == R.id.iv_start_pause) {
            playAndPause();
        }
    }

    /**
     * The first tap sets isPlayStart and starts a replay thread. Later taps only flip isPlayStart,
     * which pauses or resumes that thread's reads. Once the file ends the thread clears isPlay, so
     * the next tap starts from the beginning.
     */
    private void playAndPause() {
        if (isPlayStart) {
            ivStartPause.setImageResource(R.mipmap.ic_play_pink_86x86);
            isPlayStart = false;
        } else {
            ivStartPause.setImageResource(R.mipmap.ic_stop_pink_86x86);
            isPlayStart = true;
        }
        if (!isPlay) {
            play();
        }
    }

    private void save() {
        if (!saveProgressDialog.isShowing()) {
            saveProgressDialog.show();
        }
        // File, database and device work runs on the voice executor, after the .wav's last write
        // and close; the dialog is dismissed back on the UI thread.
        executorSaveVoice.execute(() -> {
            // A stored value of 0 or below falls back to 2. The device receives the value times
            // 60, e.g. 5 sends shutdown(300).
            int shutdownTime = PreferenceManager.getDefaultSharedPreferences(mActivity).getInt("SHUTDOWN_TIME", 2);
            shutdownTime = shutdownTime > 0 ? shutdownTime : 2;

            //发送指令 自动关机
            btSppManager.shutdown(shutdownTime * 60);

            //加上语音头，重新保存
            byte[] readData = FileManager.readByteFile(new File(Environment.getExternalStorageDirectory(),
                    "FH" + File.separator + "files" + File.separator + user.userId + "-" + startTimestamp + ".wav"));
            // The headerless samples written during recording are read back, and the same file is
            // rewritten with the 44-byte header in front.
            File file = new File(Environment.getExternalStorageDirectory(),
                    "FH" + File.separator + "files" + File.separator + user.userId + "-" + startTimestamp + ".wav");
            FileManager.writeByteFile(file, voiceHeader(readData)); //加上语音头

            // 存储数据库
            FH fh = new FH();
            // Status 1 and a fresh random UUID go with the stored record; endTimestamp was set by
            // confirmStop().
            fh.setStatus(1);
            fh.setPregnancyDays(MainActivity.pregnancyDays);
            fh.setUuid(String.valueOf(UUID.randomUUID()));
            fh.setStartTimestamp(startTimestamp);
            fh.setMovement(fm);
            fh.setEndTimestamp(endTimestamp);
            fh.setUserId(user.userId);

            int[] fhInts = new int[fhArrayList.size()];
            for (int i = 0; i < fhArrayList.size(); i++) {
                fhInts[i] = fhArrayList.get(i);
            }
            fh.setFhAvg(calculateFhAvg(fhInts));               // 计算
            // The average is stored in every case. The analysis fields stay unset when the list is
            // shorter than 1200 or unicareFH returns fewer than 9 values.
            if (fhArrayList.size() >= 1200) {   // 至少1200个数据才进行分析
                int[] reports = Unicare.unicareFH(fhInts);
                if (reports.length >= 9) {
                    fh.setFhBaseline(reports[0]);         // 胎心基线
                    fh.setAmplitudeVariation(reports[1]); // 胎心振幅变异
                    fh.setCyclicVariation(reports[2]);    // 胎心循环变异
                    fh.setAccelerate(reports[3]);         // 胎心加速
                    fh.setSmallAcceleration(reports[4]);  // 微加速
                    fh.setSlowDown(reports[5]);           // 减速
                    fh.setSvd(reports[6]);                // 变异减速
                    fh.setMvd(reports[7]);                // 延长减速
                    fh.setTotalScore(reports[8]);         // 总评分
                }
            }
            DBManager.insertFH(mActivity, fh);

            // The link is stopped and the values cleared only after the record has been inserted.
            btSppManager.stop();
            fhArrayList.clear();

            mActivity.runOnUiThread(() -> {
                saveProgressDialog.dismiss();
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).showNotMonitor();
                }
            });
        });
    }

    // 计算胎心均值：少于20个数据时取正值的均值；否则对每段连续11个数据，若全部在40-220之间且极差不超过140，取其中间值，再求均值
    private int calculateFhAvg(int[] fhInts) {
        // Short lists use a plain mean of positive values. For {0, 140, 150} the zero is skipped,
        // giving 290 / 2 = 145. A list with no positive value falls through to 0.
        if (fhInts.length < 20) {
            int sumFh = 0;
            int sumCount = 0;
            for (int i = 0; i < fhInts.length; i++) {
                if (fhInts[i] > 0) {
                    sumCount++;
                    sumFh += fhInts[i];
                }
            }
            if (sumCount > 0) {
                return sumFh / sumCount;
            }
        } else {
            // There are length - 10 windows of 11 values; 20 values give windows starting at 0
            // through 9. Only accepted windows fill resultInts, from the front.
            int[] resultInts = new int[fhInts.length - 10];
            int count = 0;
            int max = 0, min = 255;
            for (int i = 0; i < resultInts.length; i++) {
                max = 0;
                min = 255;
                // A value outside 40-220 or a spread above 140 breaks out early and rejects the
                // window. Reaching j = 10 means all 11 values passed.
                for (int j = 0; j < 11; j++) {
                    if (fhInts[j + i] < 40 || fhInts[j + i] > 220) {
                        break;
                    }
                    if (fhInts[j + i] > max) {
                        max = fhInts[j + i];
                    }
                    if (fhInts[j + i] < min) {
                        min = fhInts[j + i];
                    }
                    if ((max - min) > 140) {
                        break;
                    }
                    // For eleven values all 140, the window is accepted and its centre, fhInts[i +
                    // 5], is stored as 140.
                    if (j >= 10) {
                        count++;
                        resultInts[count - 1] = fhInts[i + 5];
                    }
                }
            }
            // Integer division truncates: 290 / 2 and 291 / 2 both give 145.
            if (count > 0) {
                int sum = 0;
                for (int i = 0; i < count; i++) {
                    sum += resultInts[i];
                }
                return sum / count;
            }
        }
        // Reached when no positive value exists, or when no window passes.
        return 0;
    }

    // 重测
    private void retry() {
        // Both files of the current startTimestamp are deleted before the monitor screen is shown
        // again. This screen is removed first, so its onDestroy stops the shared link and clears
        // the callbacks before the new screen sets them and connects.
        if (mActivity instanceof MainActivity) {
            FileManager.deleteFiles(new File(Environment.getExternalStorageDirectory(),
                    "FH" + File.separator + "files" + File.separator + user.userId + "-" + startTimestamp + ".wav"));
            FileManager.deleteFiles(new File(Environment.getExternalStorageDirectory(),
                    "FH" + File.separator + "files" + File.separator + user.userId + "-" + startTimestamp + ".data"));

            mActivity.getSupportFragmentManager().beginTransaction().remove(this).commitNow();
            ((MainActivity) mActivity).showMonitor();
        }
    }

    // 停止
    private synchronized void confirmStop() {
        // Same shutdown command as save(): stored minutes times 60, defaulting to 2.
        int shutdownTime = PreferenceManager.getDefaultSharedPreferences(mActivity).getInt("SHUTDOWN_TIME", 2);
        shutdownTime = shutdownTime > 0 ? shutdownTime : 2;
        btSppManager.shutdown(shutdownTime * 60);

        // sec counts recorded seconds, so a run with sec = 1200 ends at startTimestamp + 1200.
        endTimestamp = startTimestamp + sec;

        // The complete layout with save and retry replaces the stop button, and the replay button
        // appears.
        tvStop.setVisibility(View.GONE);
        tvStart.setVisibility(View.GONE);
        layoutComplete.setVisibility(View.VISIBLE);
        ivStartPause.setVisibility(View.VISIBLE);
        startSaveVoiceAndData = false;
        stopReceiveData = true;

        // The partly filled buffers are written too, so the files end with the last frame. The
        // method holds the lock of data(), which fills them on the link's thread.
        byte[] dataRest = toBytes(dataArrayList);
        byte[] voiceRest = toBytes(voiceArrayList);
        // The chart list is cleared on the chart executor, the only thread adding to it.
        executorChart.execute(chartArrayList::clear);
        voiceArrayList.clear();
        dataArrayList.clear();

        // Each stream is closed on its executor, after the writes still queued there. The streams
        // are nulled so that only a new start() opens files again.
        executorSaveData.execute(() -> {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.write(dataRest);
                    dataOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataOutputStream = null;
        });
        executorSaveVoice.execute(() -> {
            try {
                if (voiceOutputStream != null) {
                    voiceOutputStream.write(voiceRest);
                    voiceOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            voiceOutputStream = null;
        });
    }

    /**
     * Unboxes each element in list order into a new array of the same length.
     */
    private byte[] toBytes(ArrayList<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    // 开始检测
    private void start() {
        // While recording, the stop button is the only control left visible.
        tvStart.setVisibility(View.GONE);
        layoutComplete.setVisibility(View.GONE);
        tvStop.setVisibility(View.VISIBLE);

        File f = new File(Environment.getExternalStorageDirectory(),
                "FH" + File.separator + "files");
        FileManager.newFolder(f);

        // Epoch seconds, e.g. a millisecond time of 1700000000999 gives 1700000000.
        startTimestamp = System.currentTimeMillis() / 1000;
        try {
            voiceOutputStream = new FileOutputStream(new File(f, user.userId + "-" + startTimestamp + ".wav"));
            dataOutputStream = new FileOutputStream(new File(f, user.userId + "-" + startTimestamp + ".data"));
        } catch (Exception e) {
            e.printStackTrace();
            // Without its files nothing is recorded: the screen stays ready to start, with a notice.
            tvStart.setVisibility(View.VISIBLE);
            tvStop.setVisibility(View.GONE);
            LogManager.tS(mActivity, R.string.record_file_failure);
            return;
        }

        // Lists and counters are reset only after both files open, so a failed open leaves the
        // previous state untouched.
        executorChart.execute(chartArrayList::clear);
        voiceArrayList.clear();
        fhArrayList.clear();
        // From here on, parseHeartRate() counts seconds and stores values, and operateVoice() and
        // operateData() queue file writes.
        startSaveVoiceAndData = true;

        dataCount = 0;
        sec = 0;
        fm = 0;
        preSwitchFMSec = 0;
    }

    private void play() {
        // isPlay marks a running replay thread, so playAndPause() does not start another while it
        // is set.
        if (!isPlay) {
            isPlay = true;
        }
        if (isPlayEnd) {
            isPlayEnd = false;
        }

        //读取已保存的数据文件回放
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file is read in chunks of voiceBufferSize bytes, the same size that is
                // written to the AudioTrack.
                byte[] bytes = new byte[voiceBufferSize];
                try {
                    if (dataInputStream != null) {
                        dataInputStream.close();
                    }
                    dataInputStream = new FileInputStream(new File(Environment.getExternalStorageDirectory(),
                            "FH" + File.separator + "files" + File.separator + user.userId + "-" + startTimestamp + ".data"));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Without its file nothing plays: the button goes back to play, with a notice.
                    isPlayStart = false;
                    isPlay = false;
                    mActivity.runOnUiThread(() -> {
                        ivStartPause.setImageResource(R.mipmap.ic_play_pink_86x86);
                        LogManager.tS(mActivity, R.string.record_file_failure);
                    });
                    return;
                }

                // The parser position is reset so the file's first frame parses cleanly. The chart
                // and movement count start from empty and 0, and the count's text is parsed as a
                // number below.
                dataCount = 0;
                executorChart.execute(() -> {
                    chartArrayList.clear();
                    heartRateChart240Handler.setData(chartArrayList);
                });
                mActivity.runOnUiThread(() -> tvFM.setText("0"));

                // While paused (isPlayStart false), the loop keeps checking without reading. It
                // ends when the file ends or onDestroy() sets isPlayEnd.
                while (!isPlayEnd) {
                    if (isPlayStart) {
                        try {
                            int len = dataInputStream.read(bytes);
                            if (len != -1) {
                                for (int i = 0; i < len; i++) {
                                    // Same framing as data(): a byte of 1 opens a frame and -1
                                    // closes it. dataCount 2-21 is voice, 22 the movement flag and
                                    // 23 the heart rate; the battery byte is not read here.
                                    if (bytes[i] == 1) {
                                        dataCount = 1;
                                    } else if (bytes[i] == -1) {
                                        dataCount = -1;
                                    } else if (dataCount >= 1) {
                                        dataCount++;
                                        if (dataCount > 1 && dataCount < 22) {
                                            // Voice bytes from the file are the raw device values,
                                            // so they get the doubling and offset applied to live
                                            // data.
                                            voiceArrayList.add((byte) ((bytes[i] * 2) + 127));
                                        } else if (dataCount == 22 && bytes[i] == 0x10) {
                                            // In replay each flagged frame adds one to the shown
                                            // count, with no 180-second gate.
                                            mActivity.runOnUiThread(() -> tvFM.setText(String.valueOf(Integer.parseInt(tvFM.getText().toString()) + 1)));
                                        } else if (dataCount == 23) {
                                            // -2 is skipped as in parseHeartRate(). Replayed
                                            // values are shown and charted, but sec and
                                            // fhArrayList are left unchanged.
                                            int value = bytes[i];
                                            if (value != -2) {
                                                if (value < 0) {
                                                    value = 256 + value;
                                                }
                                                final int v = value;
                                                mActivity.runOnUiThread(() -> tvFH.setText(String.valueOf((v == 0) ? "---" : v)));

                                                // Chart update identical to the one in
                                                // parseHeartRate().
                                                if (!executorChart.isShutdown()) {
                                                    executorChart.execute(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            chartArrayList.add(v);
                                                            if (chartArrayList.size() > 240) {
                                                                int size = chartArrayList.size() - 240;
                                                                for (int i = 0; i < size; i++) {
                                                                    chartArrayList.remove(i);
                                                                }
                                                            }

                                                            ArrayList<Integer> arrayList = new ArrayList<>();
                                                            arrayList.addAll(chartArrayList);
                                                            heartRateChart240Handler.setData(arrayList);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }
                                // Voice is written on this thread. In stream mode AudioTrack.write
                                // blocks until the data is queued, so playback rate paces the
                                // replay.
                                if (voiceArrayList.size() >= voiceBufferSize) {
                                    byte[] voiceData = new byte[voiceBufferSize];
                                    for (int i = 0; i < voiceBufferSize; i++) {
                                        Byte b = voiceArrayList.get(0);
                                        if (b != null) {
                                            voiceData[i] = b;
                                        }
                                        voiceArrayList.remove(0);
                                    }
                                    audioTrack.write(voiceData, 0, voiceBufferSize);
                                }
                            } else { // 播放完了
                                // All play flags reset here and the loop ends, so the next tap
                                // reopens the file and starts from the beginning. isPlay is
                                // cleared last, so a new replay starts only once this one is done
                                // with the flags and the stream.
                                isPlayStart = false;
                                isPlayEnd = true;
                                if (dataInputStream != null) {
                                    dataInputStream.close();
                                }
                                dataInputStream = null;
                                mActivity.runOnUiThread(() -> ivStartPause.setImageResource(R.mipmap.ic_play_pink_86x86));
                                isPlay = false;
                                break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();

    }

    //wav语音文件头添加
    private byte[] voiceHeader(byte[] pcmData) {
        // Builds a 44-byte RIFF/WAVE header for 8-bit mono PCM at 4000 Hz, with every multi-byte
        // field little-endian, followed by the samples.
        byte[] data = new byte[pcmData.length + 44];
        data[0] = 'R';
        data[1] = 'I';
        data[2] = 'F';
        data[3] = 'F';

        long mTotalAudioLen = pcmData.length;
        // For 8000 samples, the RIFF size is 8036 and the data chunk size is 8000, giving an
        // 8044-byte file.
        long mTotalDataLen = mTotalAudioLen + 36; //不包含前8个字节的WAV文件总长度
        long mLongSampleRate = 4000;
        int mChannels = 1; //单声道

        data[4] = (byte) (mTotalDataLen & 0xff);//数据大小
        data[5] = (byte) ((mTotalDataLen >> 8) & 0xff);
        data[6] = (byte) ((mTotalDataLen >> 16) & 0xff);
        data[7] = (byte) ((mTotalDataLen >> 24) & 0xff);
        data[8] = 'W';//WAVE
        data[9] = 'A';
        data[10] = 'V';
        data[11] = 'E';
        // FMT Chunk
        data[12] = 'f'; // 'fmt '
        data[13] = 'm';
        data[14] = 't';
        data[15] = ' ';//过渡字节
        //数据大小
        data[16] = 16; // 4 bytes: size of 'fmt ' chunk
        data[17] = 0;
        data[18] = 0;
        data[19] = 0;
        //编码方式 1为PCM编码格式
        data[20] = 1; // format = 1
        data[21] = 0;
        //通道数
        data[22] = (byte) mChannels;
        data[23] = 0;
        //采样率，每个通道的播放速度
        data[24] = (byte) mLongSampleRate;
        data[25] = (byte) (mLongSampleRate >> 8);
        data[26] = (byte) (mLongSampleRate >> 16);
        data[27] = (byte) (mLongSampleRate >> 24);
        //音频数据传送速率,采样率*通道数*采样深度/8
        data[28] = (byte) (mLongSampleRate);
        data[29] = (byte) (mLongSampleRate >> 8);
        data[30] = (byte) (mLongSampleRate >> 16);
        data[31] = (byte) (mLongSampleRate >> 24);
        // 每个采样帧的字节数，通道数*采样位数/8
        data[32] = 1;
        data[33] = 0;
        //每个样本的数据位数
        data[34] = 8;
        data[35] = 0;
        //Data chunk
        data[36] = 'd';//data
        data[37] = 'a';
        data[38] = 't';
        data[39] = 'a';
        // Only the low 32 bits of the sample count are stored.
        data[40] = (byte) (mTotalAudioLen);
        data[41] = (byte) (mTotalAudioLen >> 8);
        data[42] = (byte) (mTotalAudioLen >> 16);
        data[43] = (byte) (mTotalAudioLen >> 24);

        System.arraycopy(pcmData, 0, data, 44, pcmData.length);

        return data;
    }

    @Override
    public void state(int state) {
        // Only codes 3, 4 and 5 are handled; any other code is ignored.
        switch (state) {
            // Code 3 closes the connect spinner and offers either a reconnect to the saved device
            // or leaving the monitor screen.
            case 3:
                mActivity.runOnUiThread(() -> {
                    connectProgressDialog.dismiss();
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                            .setMessage(mActivity.getString(R.string.device_connect_failture))
                            .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                //重新连接
                                if (bluetoothDevice != null) {
                                    btSppManager.connect(bluetoothDevice);
                                }
                                if (!connectProgressDialog.isShowing()) {
                                    connectProgressDialog.show();
                                }
                            })
                            .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                if (mActivity instanceof MainActivity) {
                                    ((MainActivity) mActivity).showNotMonitor();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    alertDialog.show();
                });
                break;
            case 4:
                // Code 4 only closes the connect spinner.
                mActivity.runOnUiThread(() -> connectProgressDialog.dismiss());
                break;
            case 5:
                // Code 5 is ignored after recording has stopped or the fragment is destroyed.
                if (stopReceiveData) {
                    return;
                }
                mActivity.runOnUiThread(() -> {
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                            .setMessage(mActivity.getString(R.string.device_connect_failture))
                            .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                //重新连接
                                isInitConnected = true;
                                if (bluetoothDevice != null) {
                                    btSppManager.connect(bluetoothDevice);
                                }
                                if (!connectProgressDialog.isShowing()) {
                                    connectProgressDialog.show();
                                }
                            })
                            .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                if (mActivity instanceof MainActivity) {
                                    ((MainActivity) mActivity).showNotMonitor();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    alertDialog.show();
                });
                break;
        }
    }

    @Override
    public synchronized void data(int length, byte[] encoder) {
        // Declared synchronized, so it shares the fragment's lock with confirmStop(); the buffers
        // are never flushed while a packet is being parsed.
        if(!stopReceiveData) {
            // Until initConnect() sees the marker 1, 3, -1, packets are only scanned for it and
            // are otherwise discarded.
            if (isInitConnected) {
                initConnect(length, encoder);
            } else {
                //先判断是否充电
                if (!charging(length, encoder)) {
                    // A byte of 1 or -1 resets the count, so it is never read as payload. For
                    // example, the bytes 1, 5 give dataCount 2 for the 5, a voice sample.
                    for (int i = 0; i < length; i++) {
                        if (encoder[i] == 1) {
                            dataCount = 1;
                        } else if (encoder[i] == -1) {
                            dataCount = -1;
                        } else if (dataCount >= 1) {
                            dataCount++;
                            // Raw -20 becomes -40 + 127 = 87. Raw 10 becomes 147, which the byte
                            // cast stores as -109 and 8-bit PCM plays as 147.
                            if (dataCount > 1 && dataCount < 22) {//语音20个byte
                                //语音放大2倍
                                voiceArrayList.add((byte) ((encoder[i] * 2) + 127));
                            } else if (dataCount == 22) {//胎动
                                // Counted only while the gate set in parseHeartRate() is open, and
                                // each count closes it.
                                if (encoder[i] == 0x10 && isEnableRecordFM) {
                                    isEnableRecordFM = false;
                                    fm++;
                                    mActivity.runOnUiThread(() -> tvFM.setText(String.valueOf(fm)));
                                }
                            } else if (dataCount == 23) { // 胎心数据
                                // Position 24 carries the battery level, read by
                                // parseElectricity().
                                parseHeartRate(encoder[i]);
                            } else if (dataCount == 24) {
                                parseElectricity(encoder[i]);
                            }
                        }
                    }
                    // After the packet is parsed, full voice chunks go out and the whole raw
                    // packet is queued, so the .data file keeps the bytes as received.
                    operateVoice();
                    operateData(length, encoder);
                }
            }
        }
    }

    //判定充电 返回true表示充电，false表示没有充电
    private boolean charging(int length, byte[] encoder) {
        // Looks for the bytes 1, 4, -1 in a row; any other byte after a 1, or after 1, 4, resets
        // the match. It returns true at the first match without scanning the rest.
        for (int i = 0; i < length; i++) {
            if (encoder[i] == 1) {
                chargingCount = 1;
            } else if (chargingCount == 1) {
                if (encoder[i] == 4) {
                    chargingCount = 2;
                } else {
                    chargingCount = -1;
                }
            } else if (chargingCount == 2) {
                if (encoder[i] == -1) {
                    chargingCount = -1;
                    mActivity.runOnUiThread(() -> {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                                .setTitle(mActivity.getString(R.string.dialog_power_ing_title))
                                .setMessage(mActivity.getString(R.string.dialog_power_msg_title))
                                .setPositiveButton(R.string.know, null)
                                .setCancelable(false)
                                .create();
                        alertDialog.show();

                        // This visibility combination is the recording state set by start(), and
                        // recording is then ended through confirmStop(). Before a start or after a
                        // stop, the monitor screen is left instead.
                        if (tvStop.getVisibility() == View.VISIBLE &&
                                tvStart.getVisibility() == View.GONE &&
                                layoutComplete.getVisibility() == View.GONE) {
                            confirmStop();
                            layoutRetry.setVisibility(View.GONE);
                        } else {
                            if (mActivity instanceof MainActivity) {
                                ((MainActivity) mActivity).showNotMonitor();
                            }
                        }
                    });
                    // The whole packet is then dropped by data(), voice and raw bytes included.
                    return true;
                } else {
                    chargingCount = -1;
                }
            }
        }
        return false;
    }

    private void initConnect(int length, byte[] encoder) {
        // Same three-byte matcher as charging(), with 3 as the middle byte. After a match the rest
        // of the packet is scanned but not parsed.
        for (int i = 0; i < length; i++) {
            if (encoder[i] == 1) {
                initConnectCount = 1;
            } else if (initConnectCount == 1) {
                if (encoder[i] == 3) {
                    initConnectCount = 2;
                } else {
                    initConnectCount = -1;
                }
            } else if (initConnectCount == 2) {
                if (encoder[i] == -1) {
                    initConnectCount = -1;
                    isInitConnected = false;
                } else {
                    initConnectCount = -1;
                }
            }
        }
    }

    private void operateData(int length, byte[] encoder) {
        // Raw bytes are kept only while recording; before start() and after stop, packets are
        // parsed but not stored.
        if (startSaveVoiceAndData) {
            for (int i = 0; i < length; i++) {
                dataArrayList.add(encoder[i]);
            }
            // A chunk can exceed voiceBufferSize by up to one packet's length, since the whole
            // list is written.
            if (dataArrayList.size() >= voiceBufferSize) {
                // The copy gives the writer task its own bytes while this list is cleared and
                // refilled.
                ArrayList<Byte> list = new ArrayList<>();
                list.addAll(dataArrayList);
                if (!executorSaveData.isShutdown()) {
                    executorSaveData.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                byte[] writeData = new byte[list.size()];
                                for (int i = 0; i < list.size(); i++) {
                                    writeData[i] = list.get(i);
                                }
                                // Null once confirmStop() has closed the file.
                                if (dataOutputStream != null) {
                                    dataOutputStream.write(writeData, 0, writeData.length);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                dataArrayList.clear();
            }
        }
    }

    private void operateVoice() {
        // Exactly voiceBufferSize samples are taken from the front; any surplus waits for the next
        // packet.
        if (voiceArrayList.size() >= voiceBufferSize) {
            byte[] bufferData = new byte[voiceBufferSize];
            for (int i = 0; i < voiceBufferSize; i++) {
                if (voiceArrayList.size() > 0) {
                    Byte b = voiceArrayList.get(0);
                    if (b != null) {
                        bufferData[i] = b;
                    }
                    voiceArrayList.remove(0);
                }
            }
            // The same array goes to the playback task and, while recording, to the file task;
            // neither changes it.
            if (!executorVoice.isShutdown()) {
                executorVoice.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Playback is skipped while the low-power alarm sounds, and after a stop
                        // once the track is uninitialized.
                        if ((stopReceiveData && audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
                                || isContinuePlay) {
                            return;
                        }
                        audioTrack.write(bufferData, 0, voiceBufferSize);
                    }
                });
            }
            if (startSaveVoiceAndData) {
                if (!executorSaveVoice.isShutdown()) {
                    executorSaveVoice.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (voiceOutputStream != null) {
                                    voiceOutputStream.write(bufferData, 0, voiceBufferSize);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    private void parseElectricity(byte encoder) {
        // The battery byte is read unsigned, e.g. -56 becomes 200.
        int value = encoder;
        if (value < 0) {
            value += 256;
        }
        // Only values 1 to 9 raise the warning; 0 and values of 10 or more do nothing.
        if (value < 10 && value > 0) {
            final int v = value;
            mActivity.runOnUiThread(() -> {
                // The flag is checked on the UI thread, so low readings queued before the first
                // dialog still show it only once.
                if (!isShowLowPower) {
                    isContinuePlay = true;
                    isShowLowPower = true;
                    mediaPlayer.start();
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                            .setMessage(mActivity.getString(R.string.low_power_tips) + v + "%")
                            .setPositiveButton(mActivity.getString(R.string.know), (dialog, which) -> {
                                // The field is nulled after release, so onDestroy() skips it.
                                // Since isShowLowPower stays set, the alarm is not played again.
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                                isContinuePlay = false;
                            })
                            .setCancelable(false)
                            .create();
                    alertDialog.show();
                }
            });
        }
    }

    private void parseHeartRate(byte encoder) {
        int value = encoder;
        // -2 is dropped entirely: no second is counted, nothing is shown or charted. Other
        // negatives are read unsigned, e.g. -106 gives 150.
        if (value != -2) {
            if (value < 0) {
                value = 256 + value;
            }

            if (startSaveVoiceAndData) {
                sec++;      //计时累加

                // The movement gate reopens only in a later 180-second block of sec than the one
                // in which it last opened.
                if (!isEnableRecordFM) {
                    int preFM = preSwitchFMSec / 180;   //每3分钟(180秒)允许记录一次胎动
                    // Opened at sec 1, a movement at sec 50 closes it. It reopens at sec 180,
                    // since 180 / 180 = 1 > 1 / 180 = 0, and after the next movement it reopens at
                    // sec 360.
                    if (sec / 180 > preFM || preSwitchFMSec == 0) {
                        preSwitchFMSec = sec;
                        isEnableRecordFM = true;
                    }
                }

                // Zero values are stored too; calculateFhAvg() filters them out.
                fhArrayList.add(value);
                mActivity.runOnUiThread(() -> {
                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText(String.format(Locale.getDefault(), "%02d:%02d", sec / 60, sec % 60));
                });
            }

            final int v = value;
            // Shown and charted even when not recording; 0 shows as ---.
            mActivity.runOnUiThread(() -> tvFH.setText(String.valueOf((v == 0) ? "---" : v)));

            if (!executorChart.isShutdown()) {
                executorChart.execute(new Runnable() {
                    @Override
                    public void run() {
                        chartArrayList.add(v);
                        // One value is added per task, so the list reaches at most 241 and the
                        // loop removes index 0, keeping the newest 240.
                        if (chartArrayList.size() > 240) {
                            int size = chartArrayList.size() - 240;
                            for (int i = 0; i < size; i++) {
                                chartArrayList.remove(i);
                            }
                        }

                        // A copy goes to the chart, so later changes to the executor-owned list do
                        // not reach it.
                        ArrayList<Integer> arrayList = new ArrayList<>();
                        arrayList.addAll(chartArrayList);
                        heartRateChart240Handler.setData(arrayList);
                    }
                });
            }
        }
    }
}
