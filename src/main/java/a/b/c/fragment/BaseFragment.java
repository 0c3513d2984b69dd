package a.b.c.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import a.b.c.activity.BaseActivity;

import okhttp3.Call;

/**
 * Base of the app's fragments. A subclass inflates its view into mRootView in onCreateView and
 * returns super.onCreateView(...), which returns mRootView.
 */
public class BaseFragment extends Fragment {

    /** The host activity, set in onAttach. Every host (ContainerActivity, MainActivity) is a BaseActivity. */
    protected BaseActivity mActivity;

    protected View mRootView;

    /** The last request started by the fragment; cancelCall() aborts it. */
    protected Call mCall;

    /** Runs code on the main thread. */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mRootView;
    }

    /**
     * Cancels the last request; a cancelled request calls back nothing.
     */
    public void cancelCall() {
        if (mCall != null) {
            mCall.cancel();
        }
    }

    /**
     * Called by the host activity when its window is attached.
     */
    public void onAttachedToWindow() {
    }

    /**
     * Called by the host activity when its window is detached.
     */
    public void onDetachedFromWindow() {
    }
}
