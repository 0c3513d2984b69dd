/*
 * Shows one saved fetal heart record in full: its title and scores come from the FH object passed
 * in the arguments, and its heart-rate curve is read back from that record's data file on external
 * storage. The view is built first and the chart handler set up, then a modal progress dialog is
 * shown while a background thread parses the file. The parsed readings are padded to at least 240
 * values and handed to the chart on the UI thread, and the dialog is closed through mHandler
 * whether the read worked or not.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.User;
import a.b.c.fragment.BaseFragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.handler.HeartRateChartFullHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class HistoryCurveDetailFragment extends BaseFragment {

    public static HistoryCurveDetailFragment newInstance(Bundle bundle) {
        HistoryCurveDetailFragment fragment = new HistoryCurveDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private HeartRateChartFullHandler heartRateChartFullHandler;
    /**
     * Filled only by the background reader thread, and cleared once a copy has been handed to the
     * chart.
     */
    private ArrayList<Integer> chartList = new ArrayList<>();

    private FH fh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_history_curve_detail, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must hold the record under the key "FH". Without it the host activity is
        // closed and nothing else is set up.
        fh = (FH) getArguments().getSerializable("FH");
        if (fh == null) {
            mActivity.finish();
            return;
        }
        // Title
        int week = fh.getPregnancyDays() / 7;
        // The title is the pregnancy length in whole weeks plus the remaining days, so 66 days
        // gives "9 weeks 3 days".
        int day = fh.getPregnancyDays() % 7;
        new HeaderManager().init(mActivity, view)
            .title(week + " " + getString(R.string.unit_week) + " " + day + " " + getString(R.string.unit_day));

        TextView tvFHBaseline = view.findViewById(R.id.tv_fh_baseline);
        TextView tvAmplitudeVariation = view.findViewById(R.id.tv_amplitude_variation);
        TextView tvCyclicVariation = view.findViewById(R.id.tv_cyclic_variation);
        TextView tvAccelerate = view.findViewById(R.id.tv_accelerate);
        TextView tvSmallAcceleration = view.findViewById(R.id.tv_small_acceleration);
        TextView tvSlowDown = view.findViewById(R.id.tv_slow_down);
        TextView tvSVD = view.findViewById(R.id.tv_svd);
        TextView tvMVD = view.findViewById(R.id.tv_mvd);
        TextView tvTotalScore = view.findViewById(R.id.tv_total_score);

        tvFHBaseline.setText(String.valueOf(fh.getFhBaseline()));
        tvAmplitudeVariation.setText(String.valueOf(fh.getAmplitudeVariation()));
        tvCyclicVariation.setText(String.valueOf(fh.getCyclicVariation()));
        tvAccelerate.setText(String.valueOf(fh.getAccelerate()));
        tvSmallAcceleration.setText(String.valueOf(fh.getSmallAcceleration()));
        tvSlowDown.setText(String.valueOf(fh.getSlowDown()));
        tvSVD.setText(String.valueOf(fh.getSvd()));
        tvMVD.setText(String.valueOf(fh.getMvd()));
        tvTotalScore.setText(String.valueOf(fh.getTotalScore()));

        LineChart lineChart = view.findViewById(R.id.lineChartView);
        heartRateChartFullHandler = new HeartRateChartFullHandler(mActivity, lineChart);
        // The chart is set up here, before any data exists, so that setData on the UI thread later
        // has a ready chart to fill.
        heartRateChartFullHandler.init();

        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        // The dialog can't be cancelled by back or by an outside touch, so it stays up until the
        // reader thread's final post dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(mActivity.getString(R.string.dialog_load_ing));
        progressDialog.show();
        // The read starts 150 ms later on mHandler and runs on its own thread, so the file work
        // stays off the main thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The file is FH/files/<userId>-<startTimestamp>.data under external
                            // storage, so it is tied to both the current user and the record's
                            // start time.
                            FileInputStream dataInputStream = new FileInputStream(new File(Environment.getExternalStorageDirectory(),
                                    "FH" + File.separator + "files" + File.separator + new User(mActivity).userId + "-" + fh.getStartTimestamp() + ".data"));
                            // count is kept outside the read loop, so a frame split across two
                            // 24-byte reads is still counted without a break.
                            int count = 0;
                            byte[] data = new byte[24];
                            int readLength;
                            // A frame starts with byte 1; the value at position 23 is the heart rate (-2: no value)
                            while ((readLength = dataInputStream.read(data)) != -1) {
                                // Only the first readLength bytes are valid, because the last read
                                // can fill only part of the buffer.
                                for (int i = 0; i < readLength; i++) {
                                    if (data[i] == 1) {
                                        // Any byte equal to 1 restarts the position at 1. Any -1
                                        // sets it to -1, so the bytes after it are skipped until
                                        // the next 1.
                                        count = 1;
                                    } else if (data[i] == -1) {
                                        count = -1;
                                    } else {
                                        if (count >= 1) {
                                            count++;
                                            // Position 23 is the 22nd byte after the start byte,
                                            // and only that byte becomes a chart value.
                                            if (count == 23) {
                                                int c = data[i];
                                                if (c == -2) {
                                                    continue;
                                                }
                                                if (c < 0) {
                                                    // The byte is read as unsigned, so -56 becomes 200.
                                                    c += 256;
                                                }
                                                chartList.add(c);
                                            }
                                        }
                                    }
                                }
                            }

                            dataInputStream.close();

                            // The chart always gets at least 240 points. With 100 readings, 140
                            // zeros are added at the end. Longer records are left as they are.
                            if (chartList.size() < 240) {
                                int offset = 240 - chartList.size();
                                for (int i = 0; i < offset; i++) {
                                    chartList.add(0);
                                }
                            }
                            // A copy goes to the UI thread because chartList is cleared just
                            // below, possibly before the posted runnable runs.
                            final ArrayList<Integer> list = new ArrayList<Integer>();
                            list.addAll(chartList);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    heartRateChartFullHandler.setData(list);
                                }
                            });
                            chartList.clear();

                        } catch (Exception e) {
                            // If the file is missing or can't be read, setData is never called and
                            // the chart stays empty.
                            e.printStackTrace();
                        }

                        // This is posted after the try/catch, so the dialog is dismissed on
                        // success and on failure alike.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                }
                }).start();


            }
        }, 150);

    }

}
