/*
 * Adapter over a list of GridItem. It inflates layoutId for each new cell and fills the cell's
 * title and content text views. Recycled cells reuse the ViewHolder stored as the view's tag, so
 * findViewById runs only once per cell view.
 */
package com.app.ral.room.smarthome;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.ral.R;

import java.util.ArrayList;

/**
 * Grid of a struct property's fields: name over value; each cell's ViewHolder is its tag.
 */
public class GridViewAdapter extends BaseAdapter {
    private final Context context;
    private final int layoutId;
    private ArrayList<GridItem> gridData;

    public GridViewAdapter(Context context, int layoutId, ArrayList<GridItem> gridData) {
        this.context = context;
        this.layoutId = layoutId;
        this.gridData = gridData;
    }

    /**
     * Only swaps the list; notifyDataSetChanged is still needed for the grid to redraw.
     */
    public void setGridData(ArrayList<GridItem> gridData) {
        this.gridData = gridData;
    }

    @Override
    public int getCount() {
        // gridData must not be null, since count, item and view all read it directly.
        return gridData.size();
    }

    @Override
    public Object getItem(int position) {
        return gridData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows the position, not the item, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the layout's root layout params are not applied.
            convertView = View.inflate(context, layoutId, null);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.title);
            holder.contentView = convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            // Recycled views come from this adapter, so they always carry the ViewHolder set
            // above.
            holder = (ViewHolder) convertView.getTag();
        }
        GridItem item = gridData.get(position);
        holder.titleView.setText(item.getTitle());
        holder.contentView.setText(item.getContent());
        return convertView;
    }

    public static class ViewHolder {
        public TextView titleView, contentView;
    }
}
