package a.b.c.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendaza.ukfh.R;

/**
 * A fragment whose content (mRootView) can be pulled down to refresh. onRefresh() is called on
 * each pull, and once when the view has been created (after the subclass's onViewCreated), so
 * the content loads by itself. A progress bar shows until hideLoading(); showReload() offers a
 * "tap to reload" text that calls onRefresh() again (hideLoading() hides it too).
 */
public abstract class AbsRefreshFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mRefreshLayout;
    private ProgressBar mLoadingView;
    private TextView mReloadView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View content = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
        if (content != null) {
            mRefreshLayout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mRefreshLayout.setOnRefreshListener(this);
        // The content is usually a layout holding a list; a pull starts a refresh only when no
        // scrollable view inside it can scroll up any more.
        mRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
                return canScrollUp(content);
            }
        });
        layout.addView(mRefreshLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mLoadingView = new ProgressBar(inflater.getContext());
        layout.addView(mLoadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mReloadView = new TextView(inflater.getContext());
        mReloadView.setText(R.string.base_reload);
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        mReloadView.setPadding(padding, padding, padding, padding);
        mReloadView.setVisibility(View.GONE);
        mReloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReloadView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.VISIBLE);
                onRefresh();
            }
        });
        layout.addView(mReloadView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return layout;
    }

    /**
     * Runs after onViewCreated (the subclass has found its views), so the first load happens here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onRefresh();
    }

    /**
     * Loads the content; called on each pull, on "reload" and once when the view is created.
     */
    @Override
    public abstract void onRefresh();

    /**
     * Stops the pull-to-refresh spinner.
     */
    public void refreshComplete() {
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The content is loaded: hides the progress bar and the reload text.
     */
    public void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mReloadView != null) {
            mReloadView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the "tap to reload" text in place of the progress bar.
     */
    public void showReload() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mReloadView != null) {
            mReloadView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean canScrollUp(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
