package com.app.devlib.base;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter whose rows are BaseViewHolders; subclasses read context to inflate rows.
 */
public abstract class BaseViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Kept for the adapter's lifetime; subclasses inflate their rows with it.
     */
    protected Context context;

    public BaseViewAdapter(Context context) {
        this.context = context;
    }

    /**
     * Called with the bean whose row should be redrawn.
     */
    public interface OnItemRefreshListener {
        void onItemRefresh(BaseBean bean);
    }
}
