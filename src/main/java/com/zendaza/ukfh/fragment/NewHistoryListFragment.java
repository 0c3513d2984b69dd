/*
 * Shows one month of fetal heart records from the local database and lets the user page between
 * months, sync that month from the server, and start or pause each record's upload or download
 * through a bound DownloaderService. The list held in arrayList is the one data source: Data()
 * refills it from the database, the adapter draws it, and the service gets the same list object so
 * it can change item status and ask for single rows to be redrawn. Binding starts in onCreate and
 * ends in onDestroy, while the views, the adapter and the current Year and Month are set up in
 * onViewCreated, which then loads the first month. A sync fetches the displayed month, stores the
 * records not yet known locally, and reloads through Data().
 */
package com.zendaza.ukfh.fragment;

import a.b.c.User;
import a.b.c.fragment.BaseFragment;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.github.elvitec.header.HeaderManager;
import com.github.elvitec.recycleritemclick.OnRecyclerItemClickListener;
import com.github.elvitec.recycleritemclick.RecyclerItemTouchCompat;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.activity.ContainerActivity;
import com.zendaza.ukfh.adapter.NewHistoryListAdapter;
import com.zendaza.ukfh.db.DBManager;
import com.zendaza.ukfh.db.FH;
import com.zendaza.ukfh.service.DownloaderService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewHistoryListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Holds the rows of the currently displayed month; it is wired in onViewCreated and reached by
     * the touch handler through each holder's adapter position.
     */
    private RecyclerView mRecyclerView;

    private NewHistoryListAdapter mNewHistoryListAdapter;
    /**
     * Shared by the adapter and the service, so it is cleared and refilled in place and never
     * replaced; a new list object would leave both pointing at stale data.
     */
    private ArrayList<FH> arrayList = new ArrayList<>();
    private ImageView ivLeft, ivRight;
    private TextView tvMonth;
    private ProgressDialog progressDialog;
    /**
     * Year and Month name the displayed month; the paging code treats Month as 1 to 12 and moves
     * Year when it wraps.
     */
    private int Year = 0;
    private int Month = 0;
    private DownloaderService serviceBinderDownload;
    DownloaderService.ServiceInterface mService = null;
    /**
     * Receives the binder from bindService in onCreate; the binder is cast both to
     * ServiceInterface and to MyBinder, so the service must return one object of both types.
     */
    ServiceConnection sconnection = new ServiceConnection() {
        //服务被绑定成功之后执行
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("activity--->", "已绑定到service");
            mService = (DownloaderService.ServiceInterface) binder;

            if (mService != null) {
                // Hands the service this fragment's list so its status changes land on the same FH
                // objects the adapter draws.
                mService.getService().setArrayList(arrayList);
                mService.getService().setOnArrayData(new DownloaderService.onArrayData() {
                    @Override
                    public void getArray(FH fh) {
                        // Redraws only the row of the FH the service reports, found by its place
                        // in the shared list.
                        mNewHistoryListAdapter.notifyItemChanged(arrayList.indexOf(fh));
                    }
                });
            }

            Intent intent = new Intent();
            serviceBinderDownload = ((DownloaderService.MyBinder) binder).getService();
            // Calls onStartCommand directly on the bound instance with an empty intent and zero
            // flags and start id, rather than going through startService.
            serviceBinderDownload.onStartCommand(intent, 0, 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("activity--->", "已断开绑定service");
        }
    };

    /**
     * Returns a fragment with an empty argument bundle, so setArguments has been called before the
     * fragment is attached.
     */
    public static NewHistoryListFragment newInstance() {
        Bundle args = new Bundle();
        NewHistoryListFragment newHistoryListFragment = new NewHistoryListFragment();
        newHistoryListFragment.setArguments(args);
        return newHistoryListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(mActivity, DownloaderService.class);
        // Binding here and unbinding in onDestroy keeps the connection tied to the fragment's
        // whole lifetime, not to its view.
        mActivity.bindService(intent, sconnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity.unbindService(sconnection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout into the inherited mRootView before handing off to the base class,
        // so the view lookups in onViewCreated can read mRootView.
        mRootView = inflater.inflate(R.layout.fragment_history_list, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header's right button is the sync action: it shows the spinner dialog, if one exists
        // and is not already up, then requests the displayed month from the server.
        new HeaderManager().init(mActivity, view)
                .title(mActivity.getString(R.string.history_record))
                .right0(0, mActivity.getString(R.string.sync), new HeaderManager.HeaderCallback() {
                    @Override
                    public void callback(int position, HeaderManager headerManager) {
                        if (progressDialog != null && !progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        get();
                    }
                });

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setBackgroundResource(android.R.color.white);
        // With no item animator, the frequent notifyItemChanged calls from taps and service
        // progress redraw rows without change animations.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(mRecyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, MotionEvent e) {
                final NewHistoryListAdapter.VHolder holder = (NewHistoryListAdapter.VHolder) vh;
                // The start view's tag picks the branch: tags "1" and "2" expect a tap on start,
                // tags "3" and "4" a tap on pause, and any other tag can only open the detail
                // screen.
                if (holder.start.getTag().equals("1") ||
                        holder.start.getTag().equals("2")) {
                    if (RecyclerItemTouchCompat.isTouchChild(mRecyclerView, holder.start, e)) {
                        // Status 1 becomes 3 with onUpload(fh, true), and status 2 becomes 4 with
                        // startDown; the row is redrawn before the service is called, and the
                        // service call is skipped if the service is not bound yet.
                        if (arrayList.get(holder.getAdapterPosition()).getStatus() == 1) {
                            arrayList.get(holder.getAdapterPosition()).setStatus(3);
                            FH fh = arrayList.get(holder.getAdapterPosition());
                            mNewHistoryListAdapter.notifyItemChanged(holder.getAdapterPosition());
                            if (mService != null) {
                                mService.getService().onUpload(fh, true);
                            }
                        } else if (arrayList.get(holder.getAdapterPosition()).getStatus() == 2) {
                            arrayList.get(holder.getAdapterPosition()).setStatus(4);
                            FH fh = arrayList.get(holder.getAdapterPosition());
                            mNewHistoryListAdapter.notifyItemChanged(holder.getAdapterPosition());
                            if (mService != null) {
                                mService.getService().startDown(fh);
                            }
                        }
                    } else {
                        // A tap outside the start view opens the detail screen only when the tag
                        // is "0", "1" or "3" and the item's status is 0, 1 or 3, so in this branch
                        // only tag "1" can get through.
                        if ((holder.start.getTag().equals("0") ||
                                holder.start.getTag().equals("3") ||
                                holder.start.getTag().equals("1") ||
                                holder.start.getTag().equals("3"))
                                && (arrayList.get(holder.getAdapterPosition()).getStatus() == 0 ||
                                arrayList.get(holder.getAdapterPosition()).getStatus() == 1 ||
                                arrayList.get(holder.getAdapterPosition()).getStatus() == 3)) {
                            Intent intent = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_HISTORY_DETAIL);
                            // Passes the whole FH record to the detail screen as the "FH" extra.
                            intent.putExtra("FH", arrayList.get(holder.getAdapterPosition()));
                            mActivity.startActivity(intent);
                        }
                    }
                } else if (holder.start.getTag().equals("3") ||
                        holder.start.getTag().equals("4")) {
                    if (RecyclerItemTouchCompat.isTouchChild(mRecyclerView, holder.pause, e)) {
                        // Reverses the start branch: status 3 goes back to 1 with onUpload(fh,
                        // false), and status 4 goes back to 2 with pauseDwon.
                        if (arrayList.get(holder.getAdapterPosition()).getStatus() == 3) {
                            arrayList.get(holder.getAdapterPosition()).setStatus(1);
                            FH fh = arrayList.get(holder.getAdapterPosition());
                            mNewHistoryListAdapter.notifyItemChanged(holder.getAdapterPosition());
                            if (mService != null) {
                                mService.getService().onUpload(fh, false);
                            }
                        } else if (arrayList.get(holder.getAdapterPosition()).getStatus() == 4) {
                            arrayList.get(holder.getAdapterPosition()).setStatus(2);
                            FH fh = arrayList.get(holder.getAdapterPosition());
                            mNewHistoryListAdapter.notifyItemChanged(holder.getAdapterPosition());
                            if (mService != null) {
                                mService.getService().pauseDwon(fh);
                            }
                        }
                    } else {
                        // In this branch only tag "3" can pass the tag test, so a tag "4" row
                        // never opens the detail screen.
                        if ((holder.start.getTag().equals("0") ||
                                holder.start.getTag().equals("3") ||
                                holder.start.getTag().equals("1") ||
                                holder.start.getTag().equals("3"))
                                && (arrayList.get(holder.getAdapterPosition()).getStatus() == 0 ||
                                arrayList.get(holder.getAdapterPosition()).getStatus() == 1 ||
                                arrayList.get(holder.getAdapterPosition()).getStatus() == 3)) {
                            Intent intent = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_HISTORY_DETAIL);
                            intent.putExtra("FH", arrayList.get(holder.getAdapterPosition()));
                            mActivity.startActivity(intent);
                        }
                    }
                } else {
                    // Rows with any other tag, such as "0", have no start or pause action, and a
                    // tap opens the detail screen under the same tag and status test.
                    if ((holder.start.getTag().equals("0") ||
                            holder.start.getTag().equals("3") ||
                            holder.start.getTag().equals("1") ||
                            holder.start.getTag().equals("3"))
                            && (arrayList.get(holder.getAdapterPosition()).getStatus() == 0 ||
                            arrayList.get(holder.getAdapterPosition()).getStatus() == 1 ||
                            arrayList.get(holder.getAdapterPosition()).getStatus() == 3)) {
                        Intent intent = ContainerActivity.newIntent(mActivity, ContainerActivity.FRAG_HISTORY_DETAIL);
                        intent.putExtra("FH", arrayList.get(holder.getAdapterPosition()));
                        mActivity.startActivity(intent);
                    }
                }
            }
        });
        // The adapter is built on the shared list, so the later clear and addAll in Data() show up
        // after notifyDataSetChanged.
        mNewHistoryListAdapter = new NewHistoryListAdapter(mActivity, arrayList);
        mRecyclerView.setAdapter(mNewHistoryListAdapter);
        tvMonth = mRootView.findViewById(R.id.tv_month);
        ivLeft = mRootView.findViewById(R.id.iv_left);
        ivRight = mRootView.findViewById(R.id.iv_right);
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);

        // Starts on the current month; the label uses the zero-padded yyyy-MM form that the paging
        // code also builds.
        tvMonth.setText(DateManager.string(System.currentTimeMillis(), "yyyy-MM"));
        Year = DateManager.year(System.currentTimeMillis());
        Month = DateManager.month(System.currentTimeMillis());
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(mActivity.getString(R.string.dialog_sync_ing));
        // Makes the dialog non-cancelable, so it closes only through dismiss in the sync
        // callbacks.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCall();
            }
        });
        // Loads the first month once the adapter exists, since Data() notifies it.
        Data();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // Going back from Month 1 wraps to Month 12 of Year - 1; with no lower limit, the
                // user can page back without end.
                Month -= 1;
                if (Month < 1) {
                    Month = 12;
                    Year -= 1;
                }
                // Builds the label by hand, zero-padding single-digit months, so Month 3 shows as
                // "Y-03".
                String localStartDate = Year + "-";
                if (Month < 10) {
                    localStartDate += "0";
                }
                localStartDate += Month;
                tvMonth.setText(localStartDate);
                Data();
                break;
            case R.id.iv_right:
                // The displayed month may not move past the current month
                String end = Year + "-";
                if (Month < 10) {
                    end += "0";
                }
                end += Month;
                // The current month is built without zero padding, unlike end, and both strings
                // are parsed with the same yyyy-MM pattern before being compared.
                String nowMonth = DateManager.year(System.currentTimeMillis()) + "-" + DateManager.month(System.currentTimeMillis());
                if (DateManager.timestamp(end, "yyyy-MM") >= DateManager.timestamp(nowMonth, "yyyy-MM")) {
                    Toast.makeText(getActivity(), R.string.time_exceeded, Toast.LENGTH_SHORT).show();
                } else {
                    Month += 1;
                    if (Month > 12) {
                        Month = 1;
                        Year += 1;
                    }
                    String localStartDate2 = Year + "-";
                    if (Month < 10) {
                        localStartDate2 += "0";
                    }
                    localStartDate2 += Month;
                    tvMonth.setText(localStartDate2);
                    Data();
                }
                break;
        }
    }

    /**
     * Replaces the list with the logged-in user's records whose time falls between the first day
     * of the displayed month and the first day of the next, using timestamps divided by 1000 to
     * get seconds.
     */
    private void Data() {
        String localStartDate = Year + "-";
        if (Month < 10) {
            localStartDate += "0";
        }
        localStartDate += Month;
        localStartDate += "-01";

        // The end date is the first of the next month, wrapping December into January of Year + 1;
        // for Month 3 it is "Y-4-01", and for Month 12 it is "(Y+1)-1-01", with no zero padding.
        String localEndDate = (Month + 1 > 12 ? Year + 1 : Year) + "-" + (Month + 1 > 12 ? "1" : (Month + 1)) + "-01";

        arrayList.clear();
        // The user id is read as a string and parsed with Integer.valueOf, so a non-numeric id
        // would throw here.
        arrayList.addAll(DBManager.queryFHList(mActivity, Integer.valueOf(new User(mActivity).userId),
                DateManager.timestamp(localStartDate, "yyyy-MM-dd") / 1000,
                DateManager.timestamp(localEndDate, "yyyy-MM-dd") / 1000
        ));
        mNewHistoryListAdapter.notifyDataSetChanged();
        // Hands the same refilled list to the service again whenever the service is already bound.
        if (mService != null) {
            mService.getService().setArrayList(arrayList);
        }
    }

    /**
     * Asks the server for the displayed month in yyyy-MM form; the call is kept in the inherited
     * mCall so cancelCall can reach it.
     */
    private void get() {
        String localStartDate = Year + "-";
        if (Month < 10) {
            localStartDate += "0";
        }
        localStartDate += Month;
        mCall = UrlManager.okHttp(mActivity)
                .path("api/userapp/fetalhealth.jsp")
                .action("getHeartMonth")
                .put("month", localStartDate)
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject json = result.jsonObject(false);
                        // A null JSON body ends the sync with no message; errorCode 0 stores the
                        // records, and any other code shows the server's msg.
                        if (json != null) {
                            if (json.optInt("errorCode") == 0) {
                                parse(json);
                            } else {
                                LogManager.tS(mActivity, json.optString("msg"));
                            }
                        }
                        // The dialog is closed on every success path, including a null body or an
                        // error code.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // On failure the message depends on whether a network was reported,
                        // telling a failed request apart from having no connection.
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }
                });
    }

    /**
     * Turns the server's data_array into FH records and stores each one whose app_code is not yet
     * in the database; a null or empty array changes nothing and skips the reload.
     */
    private void parse(JSONObject json) {
        JSONArray data_array = json.optJSONArray("data_array");
        if (data_array != null && (data_array.length() > 0)) {
            ArrayList<FH> new_array = new ArrayList<>();
            for (int i = 0; i < data_array.length(); i++) {
                // The app_code, or "0" if missing, is the uuid used to spot records already stored
                // locally.
                if (!DBManager.existsFH(mActivity, data_array.optJSONObject(i).optString("app_code", "0"))) {
                    FH fh = new FH();
                    fh.setStartTimestamp(data_array.optJSONObject(i).optLong("start_time", 0));//开始时间
                    fh.setEndTimestamp(data_array.optJSONObject(i).optLong("end_time", 0));//结束时间
                    fh.setFhAvg(data_array.optJSONObject(i).optInt("pluse_avg", 0));//胎心率
                    fh.setDataUrl(data_array.optJSONObject(i).optString("data_address", ""));//音频url
                    fh.setVoiceUrl(data_array.optJSONObject(i).optString("voice_address", ""));//声音
                    fh.setUuid(data_array.optJSONObject(i).optString("app_code", "0"));//uuid
                    fh.setMovement(data_array.optJSONObject(i).optInt("move_num", 0));//胎动
                    fh.setMovementData(data_array.optJSONObject(i).optString("move_data", "0"));//胎动异常数据
                    fh.setUserId(new User(mActivity).userId);//用户id
                    // Server records start at status 2, the status that a tap on start moves to 4
                    // with startDown.
                    fh.setStatus(2);//活动状态
                    fh.setServerId(data_array.optJSONObject(i).optInt("heart_id", 0));//记录id
                    fh.setFhBaseline(data_array.optJSONObject(i).optInt("taixinlv_jixian", 0));//胎心基线评分
                    fh.setAmplitudeVariation(data_array.optJSONObject(i).optInt("zhenfu_bianyi", 0));//振幅变异评分
                    fh.setCyclicVariation(data_array.optJSONObject(i).optInt("zhouqi_bianyi", 0));//周期变异评分
                    fh.setAccelerate(data_array.optJSONObject(i).optInt("jiasu", 0));//加速评分
                    fh.setSmallAcceleration(data_array.optJSONObject(i).optInt("xiaojiasu", 0));//小加速评分
                    fh.setSlowDown(data_array.optJSONObject(i).optInt("jiansu", 0));//减速评分
                    fh.setSvd(data_array.optJSONObject(i).optInt("svd", 0));
                    fh.setMvd(data_array.optJSONObject(i).optInt("mvd", 0));
                    fh.setTotalScore(data_array.optJSONObject(i).optInt("total", 0));//总评分
                    fh.setPregnancyDays(data_array.optJSONObject(i).optInt("pre_day_num", 0));//胎儿的周数
                    new_array.add(fh);
                }
            }
            // Checks again before each insert because two entries in one response can share an
            // app_code: both pass the first check, the first is inserted, and the second is then
            // found and skipped.
            for (int i = 0; i < new_array.size(); i++) {
                FH t = new_array.get(i);
                if (!DBManager.existsFH(mActivity, t.getUuid())) {
                    DBManager.insertFH(mActivity, t);
                }
            }
            // Reloads the displayed month from the database, so new records appear only if their
            // time falls inside that month.
            Data();
        }
    }

}
