/*
 * Feeds heart-rate samples into an MPAndroidChart LineChart as a fixed 240-point window. init
 * styles the chart with a left axis from 50 to 210, then draws an all-zero window through setData.
 * setData brings the caller's list to exactly 240 values and colours it so that zero readings
 * leave gaps. It builds the LineData on the calling thread and hands it to the chart through
 * runOnUiThread. Only init sets the axis and styling; each setData call replaces only the data.
 */
package com.zendaza.ukfh.handler;

import a.b.c.manager.DimenManager;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.zendaza.ukfh.R;

import java.util.ArrayList;

public class HeartRateChart240Handler {
    private LineChart mChart;
    private AppCompatActivity mActivity;
    public HeartRateChart240Handler(AppCompatActivity activity, LineChart chart) {
        this.mActivity = activity;
        this.mChart = chart;
    }

    public void init() {
        mChart.setDescription("");
        mChart.setNoDataTextDescription("");
        // Drag is on while scaling and zoom are off, so the chart can only pan.
        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setDragEnabled(true);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(false);
        mChart.setPinchZoom(false);

        mChart.setNoDataText("");
        mChart.getLegend().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);
        mChart.getXAxis().setEnabled(false);
        YAxis yAxis = mChart.getAxisLeft();
        yAxis.setTextColor(ColorTemplate.getHoloBlue());
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawLabels(true);
        yAxis.setDrawGridLines(false);
        yAxis.setStartAtZero(false);
        // A fixed 50–210 range with 9 forced labels gives a step of 20: 50, 70, … 210. Zero values
        // lie below this range, and setData draws their segments transparent.
        yAxis.setAxisMaxValue(210f);
        yAxis.setAxisMinValue(50f);
        yAxis.setLabelCount(9, true);
        yAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, YAxis yAxis) {
                // Truncates each label to a whole number.
                return String.valueOf((int) v);
            }
        });
        // Seeds the chart with 240 zeros, which setData turns into a fully transparent line.
        ArrayList<Integer> list = new ArrayList<>();
        for (int i=0;i<240;i++){
            list.add(0);
        }
        setData(list);
    }

    /**
     * Null is ignored. The caller's list is padded or trimmed to its latest 240 in place and
     * emptied at the end.
     */
    public void setData(ArrayList<Integer> heartList) {
        if (heartList == null){
            return;
        }
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> yVals = new ArrayList<Entry>();
        // Pads at the front so the newest reading stays at index 239: 200 samples get 40 leading
        // zeros.
        if (heartList.size()<240){
            int i = 240-heartList.size();
            for (int j = 0; j < i; j++) {
                heartList.add(0,0);
            }
        }
        // Drops the oldest values first: 250 samples lose their first 10.
        while (heartList.size()>240){
            heartList.remove(0);
        }
        ArrayList<Integer> listColor = new ArrayList<>();

        if (heartList.size()>0) {
            for (int i = 0; i < heartList.size(); i++) {
                // One empty x label per point, since this LineData takes an x-value list alongside
                // the entries.
                xVals.add("");
                //设置断点的数据为透明色
                if (heartList.get(i)==0){
                    listColor.add(mActivity.getResources().getColor(android.R.color.transparent));
                }else {
                    // Colour i is transparent when value i or value i+1 is 0. For example, [0, 80,
                    // 82, 0] gives transparent, textSecondary, transparent, transparent, so only
                    // the 80–82 stretch shows. A nonzero last point gets textSecondary.
                    if (i+1<heartList.size()){
                        if (heartList.get(i+1)==0){
                            listColor.add(mActivity.getResources().getColor(android.R.color.transparent));
                        }else {
                            listColor.add(mActivity.getResources().getColor(R.color.textSecondary));
                        }
                    }else {
                        listColor.add(mActivity.getResources().getColor(R.color.textSecondary));
                    }
                }
                // The x index is the list position, so after padding the points run from 0 to 239.
                yVals.add(new Entry(heartList.get(i) , i));
            }
        }
        // create a dataset and give it a type
        LineDataSet set = new LineDataSet(yVals, "DataSet");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        // One colour per point, in the same order as yVals.
        set.setColors(listColor);
        set.setCircleColor(ColorTemplate.getHoloBlue());
        set.setLineWidth(1f);
        set.setCircleSize(3);
        set.setFillAlpha(65);
        set.setDrawValues(false);
        //设置不绘制曲线
        set.setDrawCubic(false);
        set.setDrawCircles(false);
        set.setDrawFilled(false);       //不绘制下面的区域颜色
        set.setHighlightEnabled(false); //去掉十字型默认选中
        set.setDrawCircleHole(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set); // add the datasets

        // create a data object with the datasets
        final LineData data = new LineData(xVals, dataSets);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // set data; the visible range is set against the new data's axis
                mChart.setData(data);
                // A range of 0–240 covers all 240 points, so the whole window is visible without
                // scrolling.
                mChart.setVisibleXRange(0f,240f);
                float offset = DimenManager.dp2px(mActivity, 8f);
                //上、右、下边距相等，左边距为其3倍
                mChart.setViewPortOffsets(offset*3f,offset,offset,offset);
                mChart.invalidate();
            }
        });
        // The entries already hold the values as floats, so clearing does not touch the chart
        // data; the caller gets back an empty list.
        heartList.clear();
    }
}
