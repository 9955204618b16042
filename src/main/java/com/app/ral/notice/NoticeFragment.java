/*
 * Loads one notice list, chosen by type, into a vertical list with an empty placeholder. The type
 * travels in the arguments bundle, so the no-argument constructor used on recreation can restore
 * it in onViewCreated before the request is made. onViewCreated wires the views and adapter and
 * then calls refreshData, whose callback fills the adapter, ends the list's refreshing state and
 * shows or hides the empty view.
 */
package com.app.ral.notice;

import android.os.Bundle;
import android.view.View;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.models.NoticeBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.ral.R;
import com.app.ral.notice.adapter.NoticeAdapter;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.List;

public class NoticeFragment extends BaseFragment {
    private XRecyclerView notice_listview;
    private NoticeAdapter adapter;
    private int type;
    private View empty_view;

    /**
     * Empty constructor lets the system recreate the fragment; type then comes from the arguments.
     */
    public NoticeFragment(){}

    /**
     * type selects which notice list is fetched and is kept in the arguments, so it survives
     * recreation.
     */
    public NoticeFragment(int type){
        this.type=type;
        Bundle bundle=new Bundle();
        bundle.putInt("type",type);
        setArguments(bundle);
    }

    @Override
    public int getContentView() {
        return R.layout.notice_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments override the field. A fragment made with the empty constructor and no
        // arguments keeps type 0.
        if (getArguments()!=null) type=getArguments().getInt("type");
        notice_listview = getView(R.id.notice_listview);
        empty_view = getView(R.id.empty_view);
        RecyclerViewLayout.setRecyclerViewVertical(getActivity(), notice_listview);
        adapter = new NoticeAdapter(getActivity());
        notice_listview.setAdapter(adapter);
        // One request is made per view creation, so re-creating the page fetches the list again.
        refreshData();
    }

    private void refreshData(){
        BoxBiz.getNoticeList(getActivity(),type, new OnHttpRequestListListener<NoticeBean>() {
            @Override
            public void onResult(int code, String msg, List<NoticeBean> result) {
                // code and msg are not checked; only the list decides what is shown. A null list
                // is accepted, because the adapter counts it as zero rows.
                adapter.setList(result);
                // Ends the list's refreshing state whether or not rows arrived.
                notice_listview.refreshComplete();
                empty_view.setVisibility((null==result || result.isEmpty())?View.VISIBLE:View.GONE);
            }
        });
    }
}
