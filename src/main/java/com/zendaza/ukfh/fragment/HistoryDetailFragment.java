/*
 * Plays back one saved fetal heart record: a summary from the FH argument, a start/pause button
 * that replays the record's data file as sound and a live heart-rate chart, a button that opens
 * the full-curve screen, and sharing. The first tap on the button calls play(), which starts a
 * reader thread. That thread parses 24-byte reads of the file, feeds audio samples to an
 * AudioTrack in chunks, posts the time and heart rate to the UI, and queues chart updates on a
 * single-thread executor. The volatile flags isPlay, isPlayStart and isPlayEnd coordinate the UI
 * thread, the reader thread and onDestroy. isPlayStart pauses and resumes playback, and isPlayEnd
 * ends the reader loop.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.User;
import a.b.c.fragment.BaseFragment;
import a.b.c.manager.DateManager;
import a.b.c.manager.LogManager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.elvitec.header.HeaderManager;
import com.hanyouapp.umengsocialize.UMSocial;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.handler.HeartRateChart240Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryDetailFragment extends BaseFragment implements View.OnClickListener {

    public static HistoryDetailFragment newInstance(Bundle bundle) {
        HistoryDetailFragment fragment = new HistoryDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private ImageView ivStartPause;

    /**
     * This is the AudioTrack's minimum buffer size, and also the exact chunk size the reader
     * writes to it.
     */
    private int voiceBufferSize;
    private AudioTrack audioTrack;
    private HeartRateChart240Handler heartRateChart240Handler;
    /**
     * Position within the current frame. It is reset at each play() and kept across reads so that
     * split frames still parse.
     */
    private int count;
    /**
     * Heart-rate readings shown so far in this playback. The display treats each one as a second.
     */
    private int sec;

    private TextView tvTime;
    private TextView tvFH;

    // Shared with the reader thread, so each change is seen there at once.
    private volatile boolean isPlay;
    private volatile boolean isPlayStart;
    private volatile boolean isPlayEnd;

    /**
     * Opened by the reader thread, and closed there at end of file, by the next play() or in
     * onDestroy.
     */
    private FileInputStream dataInputStream;

    /**
     * A single thread, so chart updates run one at a time, in the order the readings arrive.
     */
    private ExecutorService executorChart;
    /**
     * Only readings whose running number fhNumber is above this value are charted.
     */
    private int fhCount;

    /**
     * The window of at most 240 values shown by the chart. It starts as 240 zeros.
     */
    private ArrayList<Integer> chartList = new ArrayList<>();
    /**
     * Every reading charted in the current playback. It is changed only by tasks on executorChart.
     */
    private ArrayList<Integer> chartHistory = new ArrayList<>();
    /**
     * Audio samples waiting until there are enough for one AudioTrack write.
     */
    private ArrayList<Byte> voiceList = new ArrayList<>();

    private FH fh;

    private ShareContent shareContent = new ShareContent();
    /**
     * Base share link. The record's server id is appended in onViewCreated.
     */
    private String url = "http://share.example/share/share.jsp?heart_id=";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_history_detail, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // share
        UMSocial.initPlatform();

        // The arguments must hold the record under the key "FH". If it is missing, the activity
        // closes before any audio or chart setup.
        fh = (FH) getArguments().getSerializable("FH");
        if (fh == null) {
            mActivity.finish();
            return;
        }
        // Title
        int week = fh.getPregnancyDays() / 7;
        // 66 pregnancy days gives a title of 9 weeks 3 days.
        int day = fh.getPregnancyDays() % 7;
        new HeaderManager().init(mActivity, view)
            .title(week + " " + mActivity.getString(R.string.unit_week) + " " + day + " " + mActivity.getString(R.string.unit_day));

        ivStartPause = view.findViewById(R.id.iv_start_pause);

        tvTime = view.findViewById(R.id.tv_time);
        tvFH = view.findViewById(R.id.tv_fh);
        TextView tvDate = view.findViewById(R.id.tv_date);
        TextView tvTimeMin = view.findViewById(R.id.tv_time_min);
        TextView tvTimeSec = view.findViewById(R.id.tv_time_sec);
        TextView tvFHAvg = view.findViewById(R.id.tv_fh_avg);
        TextView tvFMTotal = view.findViewById(R.id.tv_fm_total);

        tvDate.setText(DateManager.string(fh.getStartTimestamp() * 1000L, "yyyy-MM-dd HH:mm"));
        // The timestamps are in seconds (the date line multiplies by 1000 for milliseconds), so
        // 125 seconds shows as 2 min 5 sec.
        long time = fh.getEndTimestamp() - fh.getStartTimestamp();
        tvTimeMin.setText(String.valueOf(time / 60));
        tvTimeSec.setText(String.valueOf(time % 60));
        tvFHAvg.setText(String.valueOf(fh.getFhAvg()));

        if (day != 0) {
            // The week is rounded up for the movement check. 29 weeks 1 day counts as 30 and shows
            // the movement total, while 29 weeks 0 days shows "---".
            week++;
        }
        if (week < 30) {
            tvFMTotal.setText("---");
        } else {
            tvFMTotal.setText(String.valueOf(fh.getMovement()));
        }

        ivStartPause.setOnClickListener(this);
        view.findViewById(R.id.tv_look_at).setOnClickListener(this);
        view.findViewById(R.id.tv_share).setOnClickListener(this);

        // audio
        voiceBufferSize = AudioTrack.getMinBufferSize(4000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);
        // 4000 Hz mono 8-bit PCM in stream mode, matching the samples the reader thread builds.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 4000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT,
                voiceBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        // The track is started now, so each later write from the reader thread is played straight
        // away.
        audioTrack.play();

        executorChart = Executors.newSingleThreadExecutor();

        LineChart lineChart = view.findViewById(R.id.lineChartView);
        heartRateChart240Handler = new HeartRateChart240Handler(mActivity, lineChart);
        heartRateChart240Handler.init();

        // share
        shareContent.mTitle = mActivity.getString(R.string.app_name);
        shareContent.mText = mActivity.getString(R.string.share_text);
        // The share link carries this record's server id.
        shareContent.mTargetUrl = url + fh.getServerId();
        shareContent.mMedia = new UMImage(mActivity, R.mipmap.share_icon);

        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(mActivity.getString(R.string.dialog_load_ing));

        // The chart starts on a full 240-point window of zeros until the first reading replaces
        // it.
        for (int i = 0 ; i < 240; i++) {
            chartList.add(0);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_start_pause:
                // Each tap flips isPlayStart, which the reader loop uses to pause or resume
                // reading, and swaps the button icon to match.
                if (isPlayStart) {
                    ivStartPause.setImageResource(R.mipmap.ic_play_pink_86x86);
                    isPlayStart = false;
                } else {
                    ivStartPause.setImageResource(R.mipmap.ic_stop_pink_86x86);
                    isPlayStart = true;
                }
                // A new reader thread starts only when none is running. Later taps only pause or
                // resume the running one.
                if(!isPlay) {
                    play();
                }
                break;
            case R.id.tv_look_at:
                Intent intent = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_HISTORY_CURVE_DETAIL);
                intent.putExtra("FH", fh);
                mActivity.startActivity(intent);
                break;
            case R.id.tv_share:
                // Sharing is offered only for status 0 or 2, or once the record has a server id.
                // Any other case shows a hint instead.
                if (fh.getStatus() == 0 || fh.getStatus() == 2 || fh.getServerId() > 0) {
                    View dialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_share_to, null);
                    final Dialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.share_to).setView(dialogView).create();
                    dialog.show();
                    // Each of the four targets shares the same content and then closes the
                    // chooser.
                    dialogView.findViewById(R.id.layout_wechat).setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            UMSocial.shareTo(mActivity, shareContent, null, SHARE_MEDIA.WEIXIN);
                            dialog.dismiss();
                        }
                    });
                    dialogView.findViewById(R.id.layout_wechat_circle).setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            UMSocial.shareTo(mActivity, shareContent, null, SHARE_MEDIA.WEIXIN_CIRCLE);
                            dialog.dismiss();
                        }
                    });
                    dialogView.findViewById(R.id.layout_qq).setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            UMSocial.shareTo(mActivity, shareContent, null, SHARE_MEDIA.QQ);
                            dialog.dismiss();
                        }
                    });
                    dialogView.findViewById(R.id.layout_sms).setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            UMSocial.shareTo(mActivity, shareContent, null, SHARE_MEDIA.SMS);
                            dialog.dismiss();
                        }
                    });

                } else {
                    LogManager.tS(mActivity, R.string.share_hint);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executorChart != null) {
            // shutdownNow drops chart tasks still queued. The reader checks isShutdown before it
            // queues more.
            executorChart.shutdownNow();
        }
        try {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            // Releasing the track ends audio output. The reader thread may still be in its loop
            // until it sees isPlayEnd.
            if (audioTrack != null) {
                audioTrack.release();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        isPlayStart = false;
        // isPlayEnd makes the reader loop exit at its next check, even while paused.
        isPlayEnd = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share library needs the result of the activity it opened in order to finish a share.
        UMShareAPI.get(mActivity).onActivityResult(requestCode, resultCode, data);
    }

    private void play() {
        // Each playback counts its time from 00:00.
        sec = 0;
        if (!isPlay) {
            isPlay = true;
        }
        // Clears the end flag left by a previous playback or end of file, so the new reader loop
        // runs.
        if (isPlayEnd) {
            isPlayEnd = false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A stream left by an earlier playback is closed before the file is opened
                    // again from its start.
                    if (dataInputStream != null) {
                        dataInputStream.close();
                    }
                    dataInputStream = new FileInputStream(new File(Environment.getExternalStorageDirectory(),
                            "FH" + File.separator + "files" + File.separator + new User(mActivity).userId + "-" + fh.getStartTimestamp() + ".data"));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Without its file nothing plays: the button goes back to play, with a notice.
                    isPlayStart = false;
                    isPlay = false;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivStartPause.setImageResource(R.mipmap.ic_play_pink_86x86);
                            LogManager.tS(mActivity, R.string.record_file_failure);
                        }
                    });
                    return;
                }
                // Parsing starts outside any frame, so bytes before the first start byte are
                // ignored.
                count = 0;
                int i = 0;
                // Each playback charts its own readings only. The list is cleared on the chart
                // executor, the only thread adding to it.
                executorChart.execute(chartHistory::clear);
                // The chart first shows whatever chartList holds, which is 240 zeros on the first
                // play.
                heartRateChart240Handler.setData(chartList);
                byte[] data = new byte[24];
                int readLength;
                int fhNumber = 0;
                // The loop runs until isPlayEnd is set. While isPlayStart is false it keeps
                // looping without reading, which is how pause works.
                while (!isPlayEnd) {
                    if(isPlayStart) {
                        try {
                            if ((readLength = dataInputStream.read(data)) != -1) {
                                for (i = 0; i < readLength; i++) {
                                    if (data[i] == 1) {
                                        // Any byte equal to 1 restarts the frame at 1. Any -1 sets
                                        // it to -1, so bytes are skipped until the next 1.
                                        count = 1;
                                    } else if (data[i] == -1) {
                                        count = -1;
                                    } else {
                                        if (count >= 1) {
                                            count++;
                                            // Within a frame, counts 2 to 21 carry 20 audio
                                            // samples, count 22 is not used, and count 23 is the
                                            // heart rate. The samples are the raw device values, so
                                            // they get the doubling and offset of live play.
                                            if (count > 1 && count < 22) {
                                                // For example, a raw -10 becomes 107, and a raw 60
                                                // gives 247, stored as the byte -9.
                                                voiceList.add((byte) ((data[i] * 2) + 127));
                                            } else if (count == 23) {
                                                int c = data[i];
                                                if (c == -2) {
                                                    // A -2 reading is skipped completely: the time does
                                                    // not advance and nothing is charted.
                                                    continue;
                                                }
                                                if (c < 0) {
                                                    // The byte is read as unsigned, so -56 becomes 200.
                                                    c += 256;
                                                }
                                                // 75 readings show as 01:15.
                                                sec++;
                                                final int value = c;
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tvTime.setText(String.format(Locale.getDefault(), "%02d:%02d", sec / 60, sec % 60));
                                                        // A reading of 0 is shown as "---" rather than a
                                                        // number.
                                                        tvFH.setText(String.valueOf(value == 0 ? "---" : value));
                                                    }
                                                });

                                                // Chart
                                                fhNumber++;
                                                if (fhNumber > fhCount) {
                                                    // execute on a shut-down executor would throw
                                                    // RejectedExecutionException, so once onDestroy has
                                                    // run, readings are no longer queued.
                                                    if (!executorChart.isShutdown()) {
                                                        executorChart.execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                int size;
                                                                // The value is captured in the task, so each reading
                                                                // is added in arrival order on the executor thread.
                                                                chartHistory.add(value);

                                                                // chartList is rebuilt from the full history in
                                                                // chartHistory and trimmed to the last 240 values,
                                                                // so after 300 readings the first 60 are dropped.
                                                                // The 240 zeros set in onViewCreated disappear at
                                                                // the first reading, and from then on the chart
                                                                // shows only real values.
                                                                chartList.clear();
                                                                chartList.addAll(chartHistory);
                                                                if (chartList.size() > 240) {
                                                                    size = chartList.size() - 240;
                                                                    for (int i = 0; i < size; i++) {
                                                                        chartList.remove(0);
                                                                    }
                                                                }
                                                                // The chart gets a copy, so later tasks that rebuild
                                                                // chartList don't change the list it holds.
                                                                final ArrayList<Integer> list = new ArrayList<Integer>();
                                                                list.addAll(chartList);
                                                                heartRateChart240Handler.setData(list);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Audio is written only in whole chunks of voiceBufferSize bytes,
                                // taken from the front of voiceList. Any shorter remainder waits
                                // for the next read.
                                if (voiceList.size() >= voiceBufferSize) {
                                    byte[] voice = new byte[voiceBufferSize];
                                    for (i = 0; i < voiceBufferSize; i++) {
                                        Byte b = voiceList.get(0);
                                        // A null entry leaves that sample at 0 in the chunk.
                                        if (b != null) {
                                            voice[i] = b;
                                        }
                                        voiceList.remove(0);
                                    }
                                    audioTrack.write(voice, 0, voiceBufferSize);
                                }
                            } else {
                                // Reaching the end of the file resets all play flags and ends
                                // the loop. isPlay is cleared last, so the next tap runs play()
                                // again from the start of the file only once this reader is done
                                // with the flags and the stream.
                                sec = 0;
                                isPlayStart = false;
                                isPlayEnd = true;
                                if (dataInputStream != null) {
                                    dataInputStream.close();
                                }
                                dataInputStream = null;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivStartPause.setImageResource(R.mipmap.ic_play_pink_86x86);
                                    }
                                });
                                isPlay = false;
                                break;
                            }
                        } catch (IOException e) {
                            // A read error is only logged, and the loop goes on to try the next
                            // read.
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).start();
    }
}
