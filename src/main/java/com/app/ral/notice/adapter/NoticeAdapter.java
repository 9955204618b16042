/*
 * Binds NoticeBean items to rows that show creation time, title and content. setList swaps in a
 * new list reference and redraws every row. getItemCount treats a null list as empty, so no row is
 * bound until setList supplies items. Each holder receives its bean through refreshUi.
 */
package com.app.ral.notice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.NoticeBean;
import com.app.ral.R;

import java.util.List;

/**
 * 消息列表
 */
public class NoticeAdapter extends BaseViewAdapter {
    /**
     * Held by reference, not copied; changes to the caller's list show only after the next
     * notifyDataSetChanged.
     */
    private List<NoticeBean> list;

    public NoticeAdapter(Context context) {
        super(context);
    }

    public void setList(List<NoticeBean> list){
        this.list=list;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false gives the row RecyclerView layout params without
        // attaching it.
        return new NoticeViewHolder(context,this,LayoutInflater.from(context).inflate(R.layout.notice_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // list is non-null here, because the count is above 0 only when a list is set.
        holder.refreshUi(position,list.get(position));
    }

    @Override
    public int getItemCount() {
        return null==list?0:list.size();
    }

    class NoticeViewHolder extends BaseViewHolder{
        TextView time_tv, title_tv, content_tv, detail_tv, appointment_tv;
        public NoticeViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            time_tv = getView(itemView, R.id.time_tv);
            title_tv = getView(itemView, R.id.title_tv);
            content_tv = getView(itemView, R.id.content_tv);
            detail_tv = getView(itemView, R.id.detail_tv);
            appointment_tv = getView(itemView, R.id.appointment_tv);
        }

        @Override
        public void refreshUi(int position, BaseBean bean) {
            super.refreshUi(position, bean);
            // The cast relies on onBindViewHolder always passing a NoticeBean.
            NoticeBean noticeBean=(NoticeBean)bean;
            time_tv.setText(noticeBean.createdAt);
            title_tv.setText(noticeBean.title);
            content_tv.setText(noticeBean.content);
            // Each bind of a recycled row replaces its previous listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("********");
                }
            });
        }
    }
}
