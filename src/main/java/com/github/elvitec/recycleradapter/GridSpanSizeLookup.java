/*
 * Tells a GridLayoutManager how many cells each adapter position spans: header and footer
 * positions take the span size given at construction, and every other item takes one cell.
 */
package com.github.elvitec.recycleradapter;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * 维护Grid的span-size
 */
public class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private RecyclerAdapter mRecyclerAdapter;
    private int mDefaultSpanSize;

    public GridSpanSizeLookup(RecyclerAdapter adapter, int spanSize) {
        mRecyclerAdapter = adapter;
        mDefaultSpanSize = spanSize;
    }

    @Override
    public int getSpanSize(int position) {
        // Without an adapter, every position falls back to a single cell.
        if (mRecyclerAdapter == null) {
            return 1;
        } else {
            if (mRecyclerAdapter.isHeaderOrFooter(position)) {
                return mDefaultSpanSize;
            } else {
                return 1;
            }
        }
    }
}
