package com.github.elvitec.recycleradapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter base whose subclasses implement the *Compat hooks. It adds no header or footer, so
 * adapter positions are the subclass's own item positions.
 */
public abstract class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public RecyclerAdapter() {
    }

    abstract public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType);

    abstract public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position);

    abstract public int getItemCountCompat();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolderCompat(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolderCompat(holder, position);
    }

    @Override
    public int getItemCount() {
        return getItemCountCompat();
    }

    /**
     * Whether the position holds a header or footer row. This adapter has neither, so every
     * position is an ordinary item.
     */
    public boolean isHeaderOrFooter(int position) {
        return false;
    }
}
