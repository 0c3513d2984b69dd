/*
 * Builds the view as a full-size FrameLayout holding the subclass's mRootView, which
 * BaseFragment.onCreateView returns, with a centred ProgressBar over it. A subclass must therefore
 * set mRootView before its onCreateView calls super.
 */
package a.b.c.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A fragment whose content (mRootView) is covered by a centred progress bar until the subclass
 * calls hideLoading().
 */
public class AbsContentFragment extends BaseFragment {

    private ProgressBar mLoadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With no mRootView set, the layout holds only the progress bar.
        if (content != null) {
            layout.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // Added after the content so it draws on top of it; a new bar is made each time the view
        // is created.
        mLoadingView = new ProgressBar(inflater.getContext());
        layout.addView(mLoadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return layout;
    }

    /**
     * Hides the progress bar.
     */
    public void hideLoading() {
        // Before onCreateView has run there is no bar, so the call does nothing.
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }
}
