/*
 * RecyclerView holder base that keeps its adapter in viewAdapter; subclasses override refreshUi to
 * bind a bean at a position, and the default refreshUi does nothing.
 */
package com.app.devlib.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

	public BaseViewAdapter viewAdapter;
 
    public BaseViewHolder(final Context context, final BaseViewAdapter viewAdapter,
            final View itemView) {
        super(itemView);
		this.viewAdapter = viewAdapter;
    }
    

	protected <T extends View> T getView(View root, int id) {
		return root.findViewById(id);
	}

	public void refreshUi(int position, BaseBean bean) {
		
	}
}
