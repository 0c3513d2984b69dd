/*
 * Binds FH records to RecyclerView rows through RecyclerAdapter's compat hooks, and only shows
 * each record's state: no click listeners are set. The status, from 0 to 4, picks which of start,
 * pause and bar are visible, the button colours, and a tag on start holding the status as a
 * string. Statuses 3 and 4 restore a saved progress. A record whose local data file is missing
 * moves from status 0 to 2, and the change is saved.
 */
package com.zendaza.ukfh.adapter;

import a.b.c.User;
import a.b.c.manager.DateManager;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.db.DBManager;
import com.zendaza.ukfh.db.FH;

import java.io.File;
import java.util.ArrayList;

public class NewHistoryListAdapter extends RecyclerAdapter {
    private Context mContext;
    private ArrayList<FH> mArrayList;
    /**
     * Taken from User, and used to build the local data file name <userId>-<startTimestamp>.data.
     */
    private String userId;


    public NewHistoryListAdapter(Context context, ArrayList<FH> arr) {
        mContext = context;
        mArrayList = arr;
        userId = new User(mContext).userId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        // Only view type 0 gets a holder. Any other type returns null.
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_history_list_item, parent, false);
                return new VHolder(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position) {
        VHolder vHolder = (VHolder) holder;
        final FH fh = mArrayList.get(position);
        // The timestamp is in seconds and is scaled to milliseconds. This format includes seconds.
        vHolder.time.setText(DateManager.string(fh.getStartTimestamp() * 1000L, "yyyy-MM-dd HH:mm:ss"));
        vHolder.fh.setText(String.valueOf(fh.getFhAvg()));
        // The week count is rounded up, as (days + 6) / 7. Movement shows from day 204 on (210 / 7
        // = 30), and "---" shows before.
        if ((fh.getPregnancyDays() + 6) / 7 < 30) {
            vHolder.fm.setText("---");
        } else {
            vHolder.fm.setText(String.valueOf(fh.getMovement()));
        }
        File dataFile = new File(Environment.getExternalStorageDirectory(), "FH" + File.separator + "files" + File.separator + userId + "-" + fh.getStartTimestamp() + ".data");
        // Only status 0 changes here. A status 1 row with no file keeps its upload button.
        if (!dataFile.exists()) {
            if (fh.getStatus() == 0) {
                fh.setStatus(2);
                DBManager.updateFH(mContext, fh);
            }
        }
        // Each case sets start, pause and bar, because the holder may still carry another record's
        // state. A status outside 0 to 4 leaves that state in place.
        switch (fh.getStatus()) {
            case 0:
                vHolder.start.setVisibility(View.GONE);
                vHolder.start.setTag("0");
                vHolder.pause.setVisibility(View.GONE);
                vHolder.progressBar.setVisibility(View.GONE);
                break;
            case 1:
                vHolder.start.setVisibility(View.VISIBLE);
                vHolder.start.setTag("1");
                vHolder.pause.setVisibility(View.GONE);
                vHolder.progressBar.setVisibility(View.GONE);
                vHolder.start.setText(mContext.getResources().getString(R.string.qiniu_upload));
                vHolder.pause.setVisibility(View.GONE);
                vHolder.start.setBackgroundResource(R.drawable.selector_primary);
                vHolder.pause.setBackgroundResource(R.drawable.selector_primary);
                break;
            case 2:
                vHolder.start.setVisibility(View.VISIBLE);
                vHolder.start.setTag("2");
                vHolder.pause.setVisibility(View.GONE);
                vHolder.progressBar.setVisibility(View.GONE);
                vHolder.start.setBackgroundResource(R.drawable.selector_secondary);
                vHolder.start.setText(mContext.getResources().getString(R.string.download));
                vHolder.pause.setBackgroundResource(R.drawable.selector_secondary);
                break;
            // Pause is shown with the primary colours, as in status 1. Status 4 below uses the
            // secondary colours, as in status 2.
            case 3:
                vHolder.start.setVisibility(View.GONE);
                vHolder.start.setTag("3");
                vHolder.pause.setVisibility(View.VISIBLE);
                vHolder.progressBar.setVisibility(View.GONE);
                // A progress of -1 means none was saved, and the bar stays hidden. The maximum is
                // set first, as the bar clamps the progress to its maximum.
                if (fh.getProgress() != -1) {
                    vHolder.progressBar.setVisibility(View.VISIBLE);
                    vHolder.progressBar.setMax(fh.getProgress_size());
                    vHolder.progressBar.setProgress(fh.getProgress());
                }
                vHolder.start.setBackgroundResource(R.drawable.selector_primary);
                vHolder.pause.setBackgroundResource(R.drawable.selector_primary);
                break;
            case 4:
                vHolder.start.setVisibility(View.GONE);
                vHolder.start.setTag("4");
                vHolder.pause.setVisibility(View.VISIBLE);
                vHolder.progressBar.setVisibility(View.GONE);
                //是否存在上一次下载的进度
                if (fh.getProgress() != -1) {
                    vHolder.progressBar.setVisibility(View.VISIBLE);
                    vHolder.progressBar.setMax(fh.getProgress_size());
                    vHolder.progressBar.setProgress(fh.getProgress());
                }
                vHolder.start.setBackgroundResource(R.drawable.selector_secondary);
                vHolder.pause.setBackgroundResource(R.drawable.selector_secondary);
                break;
        }
    }

    @Override
    public int getItemCountCompat() {
        // A null list counts as empty.
        return mArrayList == null ? 0 : mArrayList.size();
    }

    /**
     * Looks up the row's views once per holder. progressBar is package-private, unlike the other
     * fields.
     */
    public class VHolder extends RecyclerView.ViewHolder {
        public TextView time;
        public TextView fh;
        public TextView fm;
        public TextView start;
        public TextView pause;
        ProgressBar progressBar;

        public VHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.tv_time);
            fh = itemView.findViewById(R.id.tv_fh_avg);
            fm = itemView.findViewById(R.id.tv_fm_total);
            start = itemView.findViewById(R.id.btn_start);
            pause = itemView.findViewById(R.id.btn_pause);
            progressBar = itemView.findViewById(R.id.pro_down);
        }
    }

}
