/*
 * Shows the logged-in user's heart records for one calendar month, read from the local database,
 * in a list with a month-picker header. The header arrows step the shared Year/Month pair and
 * reload through Data(). The sync button runs get(), which fetches that month from the server.
 * parse() then stores entries whose app_code is not yet known locally, with status 2, and reloads.
 * In onCreate the fragment binds DownloaderService, and each reload hands the current list to the
 * service. Tapping a row asks the service to upload it, and opens the detail screen for records
 * with status 0 or 1.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.User;
import a.b.c.fragment.AbsRefreshFragment;
import a.b.c.manager.DateManager;
import a.b.c.manager.LogManager;
import a.b.c.manager.OkHttpManager;
import a.b.c.manager.UrlManager;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.adapter.HistoryListAdapter;
import com.zendaza.ukfh.db.DBManager;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.service.DownloaderService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryListFragment extends AbsRefreshFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private TextView tvMonth;
    private ImageView ivLeft;
    private ImageView ivRight;
    /**
     * Backing list shared with the adapter and, once connected, the service; Data() replaces the
     * object rather than refilling it, so every holder must be given the new list.
     */
    private ArrayList<FH> arrayList = new ArrayList<>();
    private HistoryListAdapter adapter;

    /**
     * Selected year and 1-based month; both stay 0 until onViewCreated sets them from the clock,
     * and every date string and query range is built from them.
     */
    private int Year = 0;
    private int Month = 0;

    private ListView listView;
    private String token = "";
    /**
     * Created in onViewCreated, so the null checks in the sync callback and get() guard against
     * use before the view exists.
     */
    private ProgressDialog progressDialog;

    public static HistoryListFragment newInstance() {
        Bundle args = new Bundle();
        HistoryListFragment fragment = new HistoryListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.layout_header_list, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new HeaderManager().init(mActivity, view)
            .title(mActivity.getString(R.string.history_record))
            .right0(0, mActivity.getString(R.string.sync), new HeaderManager.HeaderCallback() {
                @Override
                public void callback(int i, HeaderManager headerManager) {
                    // Shows the spinner only if it is not already up, then starts the server fetch
                    // for the selected month.
                    if (progressDialog != null) {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                    get();
                }
            });

        listView = view.findViewById(R.id.listView);
        View header = LayoutInflater.from(view.getContext()).inflate(R.layout.fragment_history_list_header, listView, false);
        tvMonth = header.findViewById(R.id.tv_month);
        ivLeft = header.findViewById(R.id.iv_left);
        ivRight = header.findViewById(R.id.iv_right);
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);

        tvMonth.setText(DateManager.string(System.currentTimeMillis(), "yyyy-MM"));

        // Adds the month header only when the list has none, so running this again on a list that
        // already has the header does not stack a second copy.
        int headers = listView.getHeaderViewsCount();
        if(headers < 1){
            listView.addHeaderView(header);
        }

        adapter = new HistoryListAdapter(mActivity, arrayList, token);
        listView.setAdapter(adapter);
        listView.setHeaderDividersEnabled(true);
        listView.setOnItemClickListener(this);

        // Year and Month are read from the same clock that set the header text just above, so the
        // label and the state agree when the screen opens.
        Year = DateManager.year(System.currentTimeMillis());
        Month = DateManager.month(System.currentTimeMillis());

        // 进度条
        progressDialog = new ProgressDialog(mActivity);
        //设置进度条风格，风格为圆形，旋转的
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(mActivity.getString(R.string.dialog_sync_ing));
        progressDialog.setCancelable(false);//设置进度条是否可以按退回键取消
        // Cancelling the dialog aborts the in-flight request held in mCall.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCall();
            }
        });
    }

    @Override
    public void onRefresh() {
        Data();
    }

    /**
     * Null until the service connects, so every use checks it first.
     */
    DownloaderService.ServiceInterface mService = null;
    //创建服务接口对象
    ServiceConnection sconnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            Log.d("activity--->", "已绑定到service");
            // The same binder is cast both to ServiceInterface and to MyBinder, so it must
            // implement both or the casts throw ClassCastException.
            mService = (DownloaderService.ServiceInterface) service;

            if (mService != null) {
                // Gives the service the list loaded so far, because Data() may have run before the
                // connection was made.
                mService.getService().setArrayList(arrayList);
            }

            //启动事件
            Intent i = new Intent();
            DownloaderService.MyBinder myBinder = (DownloaderService.MyBinder) service;
            serviceBinderDownload = myBinder.getService();
            // Calls the service's onStartCommand directly with an empty intent rather than through
            // startService.
            serviceBinderDownload.onStartCommand(i, 0, 0);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("activity--->", "已断开绑定service");
        }
    };
    private DownloaderService serviceBinderDownload;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 创建服务
        Intent intent = new Intent(mActivity, DownloaderService.class);
        // BIND_AUTO_CREATE creates the service if needed; this bind is paired with the unbind in
        // onDestroy.
        mActivity.bindService(intent, sconnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity.unbindService(sconnection);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header view, so list rows start at 1 and position-1 indexes arrayList.
        if(position > 0){
            if(mService != null){
                mService.getService().onUpload(arrayList.get(position-1), true);
            }

            // Only records with status 0 or 1 open the detail screen; records inserted by parse
            // carry status 2, so tapping one only triggers the upload call above.
            if(arrayList.get(position-1).getStatus() == 0 || arrayList.get(position-1).getStatus() == 1){
                Intent intent = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_HISTORY_DETAIL);
                intent.putExtra("FH", arrayList.get(position-1));
                mActivity.startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left: {
                // Stepping back from Month 1 wraps to Month 12 of the previous year; for example,
                // Year Y with Month 1 becomes Y-1 with Month 12.
                Month--;
                if(Month < 1) {
                    Month = 12;
                    Year--;
                }
                String dataTimeStr = Year + "-";
                // Pads single-digit months so the label matches the yyyy-MM header format, e.g.
                // Month 3 shows as "Y-03".
                if(Month < 10) {
                    dataTimeStr += "0";
                }
                dataTimeStr += Month;
                tvMonth.setText(dataTimeStr);
                Data();
                break;
            }
            case R.id.iv_right: {
                String dataTimeStr = Year + "-";
                if(Month < 10) {
                    dataTimeStr += "0";
                }
                dataTimeStr += Month;
                // Compares the first instant of the displayed month with that of the real current
                // month; if the view is already at or past today's month, it shows a toast and
                // leaves Year/Month unchanged.
                long current = DateManager.timestamp(dataTimeStr, "yyyy-MM");
                long now = DateManager.timestamp(DateManager.year(System.currentTimeMillis()) + "-" + DateManager.month(System.currentTimeMillis()), "yyyy-MM");
                if(current >= now) {
                    Toast.makeText(getActivity(), R.string.time_exceeded, Toast.LENGTH_SHORT).show();
                    break;
                }
                Month++;
                // Stepping forward from Month 12 wraps to Month 1 of the next year.
                if(Month > 12) {
                    Month = 1;
                    Year++;
                }
                dataTimeStr = Year + "-";
                if(Month < 10) {
                    dataTimeStr += "0";
                }
                dataTimeStr += Month;
                tvMonth.setText(dataTimeStr);
                Data();
                break;
            }
        }
    }

    private void Data() {
        // Ends any pull-to-refresh and loading state first, because this runs both from the UI and
        // after a server sync.
        refreshComplete();
        hideLoading();

        String dataTimeStr = Year + "-";
        if(Month < 10) {
            dataTimeStr += "0";
        }
        dataTimeStr += Month;

        // Builds a half-open range from the 1st of the selected month to the 1st of the next one;
        // the end month is not zero-padded, so Month 3 gives a start of "Y-03-01" and an end of
        // "Y-4-01", and Month 12 gives an end of "(Y+1)-1-01".
        String startData = dataTimeStr + "-" + "01";
        int nextMonth = Month + 1;
        int nextYear = Year;
        if(nextMonth > 12) {
            nextMonth = 1;
            nextYear++;
        }
        String endData = nextYear + "-" + nextMonth + "-01";

        arrayList.clear();
        // Timestamps are divided by 1000 so the query range is in seconds; the result replaces
        // arrayList with a new list object.
        arrayList = DBManager.queryFHList(mActivity, Integer.valueOf(new User(mActivity).userId),
                DateManager.timestamp(startData, "yyyy-MM-dd")/1000L, DateManager.timestamp(endData, "yyyy-MM-dd")/1000L);

        // A new adapter is required because arrayList now points at a different list than the one
        // the old adapter holds.
        adapter = new HistoryListAdapter(mActivity, arrayList, token);
        listView.setAdapter(adapter);

        // Pushes the new list to the service so its copy of the reference stays current.
        if(mService != null){
            mService.getService().setArrayList(arrayList);
        }
    }


    private void get() {
        String dataTimeStr = Year + "-";
        if(Month < 10) {
            dataTimeStr += "0";
        }
        dataTimeStr += Month;

        // The call is kept in mCall so the dialog's cancel listener can abort it through
        // cancelCall().
        mCall = UrlManager.okHttp(mActivity)
            .path("api/userapp/fetalhealth.jsp")
            .action("getHeartMonth")
            .put("month", dataTimeStr)
            .get(new OkHttpManager.Callback() {
                @Override
                public void failure(OkHttpManager.Result result) {
                    if (progressDialog != null)
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                    refreshComplete();
                    showReload();
                    // Distinguishes a failed request from having no network, and shows a different
                    // message for each.
                    if (result.hasNetwork()) {
                        LogManager.tS(mActivity, R.string.http_request_failure);
                    } else {
                        LogManager.tS(mActivity, R.string.http_not_network);
                    }
                }

                @Override
                public void success(OkHttpManager.Result result) throws Exception {
                    refreshComplete();
                    hideLoading();

                    JSONObject jsonObject = result.jsonObject(false);
                    if(jsonObject != null){
                        // The response's status key here is "errorCode"; any nonzero value shows
                        // the server's "msg" and the reload view.
                        if (jsonObject.optInt("errorCode") == 0) {
                            parse(jsonObject);
                        }else{
                            showReload();
                            LogManager.tS(mActivity, jsonObject.optString("msg"));
                        }
                    }

                    if (progressDialog != null)
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                }
            });
    }

    private void parse(JSONObject data) {
        JSONArray dataArray = data.optJSONArray("data_array");
        // An absent or empty data_array leaves the list untouched, since Data() is only called
        // inside this branch.
        if(dataArray != null && dataArray.length() > 0){
            List<FH> tempArray = new ArrayList<>();

            //服务器数据下载
            for (int index = 0; index < dataArray.length(); index++) {
                // Entries whose app_code already exists locally are skipped; a missing app_code is
                // read as "0".
                if(!DBManager.existsFH(mActivity, dataArray.optJSONObject(index).optString("app_code", "0"))){
                    FH fh = new FH();
                    fh.setStartTimestamp(dataArray.optJSONObject(index).optLong("start_time", 0L));
                    fh.setEndTimestamp(dataArray.optJSONObject(index).optLong("end_time", 0L));
                    fh.setFhAvg(dataArray.optJSONObject(index).optInt("pluse_avg", 0));
                    fh.setDataUrl(dataArray.optJSONObject(index).optString("data_address", ""));
                    fh.setVoiceUrl(dataArray.optJSONObject(index).optString("voice_address", ""));
                    fh.setUuid(dataArray.optJSONObject(index).optString("app_code", "0"));
                    fh.setMovement(dataArray.optJSONObject(index).optInt("move_num", 0));
                    fh.setMovementData(dataArray.optJSONObject(index).optString("move_data", "0"));
                    fh.setUserId(new User(mActivity).userId);
                    // Status 2 marks the record as downloaded from the server.
                    fh.setStatus(2);
                    fh.setServerId(dataArray.optJSONObject(index).optInt("heart_id", 0));

                    fh.setFhBaseline(dataArray.optJSONObject(index).optInt("taixinlv_jixian", 0));
                    fh.setAmplitudeVariation(dataArray.optJSONObject(index).optInt("zhenfu_bianyi", 0));
                    fh.setCyclicVariation(dataArray.optJSONObject(index).optInt("zhouqi_bianyi", 0));
                    fh.setAccelerate(dataArray.optJSONObject(index).optInt("jiasu", 0));
                    fh.setSmallAcceleration(dataArray.optJSONObject(index).optInt("xiaojiasu", 0));
                    fh.setSlowDown(dataArray.optJSONObject(index).optInt("jiansu", 0));
                    fh.setSvd(dataArray.optJSONObject(index).optInt("svd", 0));
                    fh.setMvd(dataArray.optJSONObject(index).optInt("mvd", 0));
                    fh.setTotalScore(dataArray.optJSONObject(index).optInt("total", 0));
                    fh.setPregnancyDays(dataArray.optJSONObject(index).optInt("pre_day_num", 0));

                    tempArray.add(fh);
                }
            }

            for(int j= 0; j < tempArray.size(); j++){
                FH fh = tempArray.get(j);
                // Checks again before each insert, because two entries in one response with the
                // same app_code both pass the first check; this way only the first of them is
                // stored.
                if(!DBManager.existsFH(mActivity, fh.getUuid())){
                    DBManager.insertFH(mActivity, fh);
                }
            }

            Data();
        }
    }
}
