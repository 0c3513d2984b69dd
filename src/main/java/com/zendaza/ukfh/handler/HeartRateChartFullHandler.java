/*
 * Feeds heart-rate samples of any length into an MPAndroidChart LineChart. init hides the legend,
 * the x axis and the right axis, fixes the left axis at 50 to 210, and draws 240 zero points
 * through setData. setData keeps the caller's list at its own length, with no padding or trimming,
 * and colours it so that zero readings leave gaps. It posts the new LineData to the chart through
 * runOnUiThread and then empties the caller's list.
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

public class HeartRateChartFullHandler {
    private LineChart mChart;
    private AppCompatActivity mActivity;
    public HeartRateChartFullHandler(AppCompatActivity activity, LineChart chart) {
        this.mActivity = activity;
        this.mChart = chart;
    }

    public void init() {
        mChart.setDescription("");
        mChart.setNoDataTextDescription("");
        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setDragEnabled(true);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setDrawGridBackground(false);
        // Highlight per drag is enabled here, but setData turns highlighting off on the dataset,
        // so no highlight is drawn.
        mChart.setHighlightPerDragEnabled(true);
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
        // A fixed 50–210 range with 9 forced labels gives labels every 20; zero values fall below
        // the range.
        yAxis.setAxisMaxValue(210f);
        yAxis.setAxisMinValue(50f);
        yAxis.setLabelCount(9, true);
        yAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, YAxis yAxis) {
                return String.valueOf((int) v);
            }
        });
        // Initial content: 240 zeros, all drawn transparent.
        ArrayList<Integer> list = new ArrayList<>();
        for (int i=0;i<240;i++){
            list.add(0);
        }
        setData(list);
    }

    /**
     * Null is ignored; an empty list yields an empty dataset. Every value becomes one point at its
     * list position.
     */
    public void setData(ArrayList<Integer> heartList) {
        if (heartList == null){
            return;
        }
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> yVals = new ArrayList<Entry>();
        ArrayList<Integer> listColor = new ArrayList<>();

        if (heartList.size()>0) {
            for (int i = 0; i < heartList.size(); i++) {
                xVals.add("");
                //设置断点的数据为透明色
                if (heartList.get(i)==0){
                    listColor.add(mActivity.getResources().getColor(android.R.color.transparent));
                }else {
                    // Colour i is transparent when value i or value i+1 is 0. For example, [0, 80,
                    // 82, 0] gives transparent, textSecondary, transparent, transparent, leaving a
                    // visible line only between 80 and 82.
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
                // The x index is the list position, so x runs from 0 to size − 1.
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
        // set data
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChart.setData(data);
                float offset = DimenManager.dp2px(mActivity, 8f);
                //上、右、下边距相等，左边距为其3倍
                mChart.setViewPortOffsets(offset*3f,offset,offset,offset);
                // Caps the visible width at 240 x-units; points beyond that lie past the view edge
                // and are reached by dragging.
                mChart.setVisibleXRange(0f,240f);
                mChart.invalidate();
            }
        });
        // The entries were built from the values before this point, so the chart keeps its data
        // while the caller's list is emptied.
        heartList.clear();
    }
}
