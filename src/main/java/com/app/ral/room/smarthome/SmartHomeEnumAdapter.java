/*
 * Lists the options of an enumerated property, one row per EnumDataMode, each showing the option
 * name with either a selected or a default icon. The selected row is the one whose value equals
 * the text passed to setFocus, which should be set before the list is drawn. With no focus set, no
 * row is marked.
 */
package com.app.ral.room.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ral.R;

import java.util.ArrayList;

public class SmartHomeEnumAdapter extends ArrayAdapter {
    private final ArrayList<EnumDataMode> objects = new ArrayList<>();

    private final int TYPE_SELECT = 1;

    private String content = null;

    public SmartHomeEnumAdapter(Context context, int textViewResourceId, ArrayList<EnumDataMode> objects) {
        super(context, textViewResourceId, objects);
        this.objects.addAll(objects);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Returns this so the call can be chained after construction. Changing the focus later only
     * takes effect on screen after notifyDataSetChanged.
     */
    public SmartHomeEnumAdapter setFocus(String content) {
        this.content = content;
        return this;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_SELECT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EnumDataMode dataMode = objects.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_list_enum, null);
            convertView.setTag(dataMode);
        }
        resetEnumData(convertView, dataMode);
        return convertView;
    }

    private void resetEnumData(View convertView, EnumDataMode dataMode) {
        TextView titleView = convertView.findViewById(R.id.title_tv);
        ImageView selectImageView = convertView.findViewById(R.id.select_img);

        titleView.setText(dataMode.name);
        // The comparison is an exact, case-sensitive match on the option's value, not its name.
        selectImageView.setImageResource(dataMode.value.equals(content)?R.mipmap.icon_smarthome_enum_selected:R.mipmap.icon_smarthome_enum_default);
    }

    public static class EnumDataMode {
        public String name;
        public String value;
    }

}
