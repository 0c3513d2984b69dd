package com.github.elvitec.recycleritemclick;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch helpers for RecyclerView items.
 */
public class RecyclerItemTouchCompat {

    /**
     * Whether the event (in RecyclerView coordinates) lies inside the child, a view within one of
     * the RecyclerView's items. A child that is not visible is never touched.
     */
    public static boolean isTouchChild(RecyclerView rv, View child, MotionEvent e) {
        if (child == null || child.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect(0, 0, child.getWidth(), child.getHeight());
        rv.offsetDescendantRectToMyCoords(child, rect);
        return rect.contains((int) e.getX(), (int) e.getY());
    }
}
