/*
 * Shows a right-sliding dialog holding a two-column grid of boxes fetched over HTTP. onCreate
 * sizes the dialog and the grid from the hosting activity, attaches the adapter and a spacing
 * decoration, wires the close button and then calls refreshBox, whose callback fills the adapter.
 * The context passed to the constructor must be a BaseActivity, because onCreate casts it to one.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.models.BoxBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.devlib.views.RightSildeDialog;
import com.app.ral.R;
import com.app.ral.adapter.MoreBoxAdapter;

import java.util.List;

public class MoreBoxDialog extends RightSildeDialog {
 
 
	private RecyclerView box_listview;
	 
	 
	public MoreBoxDialog(Context context) {
		super(context);
		this.context=context;
	}

	Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_box_layout);
		findViewById(R.id.dialog_main).getLayoutParams().width = ((BaseActivity) context).getViewWidth(1280);
		box_listview=findViewById(R.id.box_listview);
		box_listview.getLayoutParams().width=((BaseActivity) context).getViewWidth(882);
		RecyclerViewLayout.setRecyclerViewGrid(getContext(), box_listview,2);
		adapter = new MoreBoxAdapter(context);
		box_listview.setAdapter(adapter);
		// Splits a 20dp gutter between the two columns: even span indexes get half of it on their
		// right, odd ones get half on their left, and the outer edges get none. At a density of 2
		// the gutter is 40px, so each side of the gap gets 20px.
		box_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				// This cast needs a GridLayoutManager on the list, so the grid setup above has to
				// run before any layout pass.
				if(((GridLayoutManager.LayoutParams)view.getLayoutParams()).getSpanIndex()%2==0)
				{
					outRect.left=0;
					outRect.right=Utils.dip2px(getContext(), 20)/2;
				}
				else
				{
					outRect.right=0;
					outRect.left=Utils.dip2px(getContext(), 20)/2;
				}
			}
		});
		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		refreshBox();
	}
 
	private MoreBoxAdapter adapter;
	public static final String CHANGE_BOX_ACTION="com.app.ral.CHANGE_BOX_ACTION";
 
	
	
	
	private void refreshBox()
	{
		// onResult hands the returned data to the adapter whatever code and msg it receives.
		BoxBiz.getBoxs(context, new OnHttpRequestListListener<BoxBean>() {
			@Override
			public void onResult(int code, String msg, List<BoxBean> data) {
				adapter.setList(data);
			}
		});
	}
 
}
