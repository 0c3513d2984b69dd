package com.github.elvitec.recycleritemclick;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on a RecyclerView item through {@link #onItemClick}. It only watches the touch
 * stream and never intercepts it, so the item's own views still get their touches.
 */
public abstract class OnRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private final RecyclerView mRecyclerView;
    private final GestureDetector mGestureDetector;

    public OnRecyclerItemClickListener(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mGestureDetector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (child != null) {
                            onItemClick(mRecyclerView.getChildViewHolder(child), e);
                        }
                        return true;
                    }
                });
    }

    /**
     * Called on a tap with the holder of the item under the finger and the tap's up event
     * (in RecyclerView coordinates).
     */
    public abstract void onItemClick(RecyclerView.ViewHolder vh, MotionEvent e);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
