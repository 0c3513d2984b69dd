package a.b.c.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment that hosts child fragments in a plain FrameLayout; reload() chooses what to show.
 */
public abstract class AbsContainerFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            FrameLayout layout = new FrameLayout(inflater.getContext());
            layout.setId(View.generateViewId());
            mRootView = layout;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Chooses and shows the child content.
     */
    public abstract void reload();
}
