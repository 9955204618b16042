/*
 * A bottom dialog that lists the enum choices of a PropertyBean and reports a newly picked value.
 * onCreate reads the "elements" list from bean.dataType and turns each entry's "value" and "text"
 * into an EnumDataMode for SmartHomeEnumAdapter. It then marks the bean's current value in the
 * adapter. Tapping a row calls the listener only when the chosen value differs from the current
 * one, then closes the dialog.
 */
package com.app.ral.views;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.devlib.models.PropertyBean;
import com.app.devlib.views.UpPopBottomDialog;
import com.app.ral.R;
import com.app.ral.room.smarthome.SmartHomeEnumAdapter;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class SelectEnumDialog extends UpPopBottomDialog {



    private PropertyBean bean;

    public SelectEnumDialog(Context context, PropertyBean curBean) {
        super(context);
        bean=curBean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w= getWindow();
        setContentView(R.layout.select_enum_dialog);
        // Pins the window to the bottom at full width, with a height that wraps its content.
        w.setGravity(Gravity.BOTTOM);
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView)findViewById(R.id.title_tv)).setText("选择"+bean.name);
        ListView listview=findViewById(R.id.list);
        // Expects the shape Gson produces for a JSON array of objects: an ArrayList of
        // LinkedTreeMap whose "value" and "text" entries are strings. Any other shape fails these
        // casts with a ClassCastException.
        ArrayList<LinkedTreeMap> items=(ArrayList<LinkedTreeMap>) bean.dataType.get("elements");
        ArrayList<SmartHomeEnumAdapter.EnumDataMode> data=new ArrayList<SmartHomeEnumAdapter.EnumDataMode>();
        for(LinkedTreeMap dataMap:items)
        {
            String value= (String) dataMap.get("value");
            String text = (String) dataMap.get("text");


            SmartHomeEnumAdapter.EnumDataMode mode=new SmartHomeEnumAdapter.EnumDataMode();
            mode.name=text;
            mode.value=value;
            data.add(mode);
        }
        final SmartHomeEnumAdapter adapter=new SmartHomeEnumAdapter(getContext(), R.id.text,data);
        adapter.setFocus(String.valueOf(bean.value));
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's EnumDataMode is read from the clicked view's tag, not looked up in
                // data by position.
                SmartHomeEnumAdapter.EnumDataMode dm=(SmartHomeEnumAdapter.EnumDataMode) view.getTag();
                // Choosing the value the bean already holds only closes the dialog, with no
                // callback.
                if(!dm.value.equals(bean.value))
                {
                    selectNumListener.onSelectedEnumCallback(bean,dm.value);
                }
                dismiss();
            }
        });
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // This touch listener dismisses on the first event and returns true, which consumes the
        // touch, so the click listener above never runs.
        findViewById(R.id.close_btn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });
    }

    public SelectEnumDialog setSelectNumListener(SelectEnumListener selectNumListener) {
        this.selectNumListener = selectNumListener;
        return this;
    }

    /**
     * Read in the item click handler without a null check, so it must be set before the user picks
     * a new value.
     */
    public SelectEnumDialog.SelectEnumListener selectNumListener;

    public interface SelectEnumListener
    {
        void onSelectedEnumCallback(PropertyBean bean, String value);
    }

}
