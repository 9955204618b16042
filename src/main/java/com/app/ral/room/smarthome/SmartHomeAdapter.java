/*
 * Binds a list of device properties to rows of a list screen and sends user edits back to the
 * device. Row 0 is always an image row loaded from imageUrl, and each later position p shows
 * objects.get(p - 1). The row kind comes from substring tests on the property's dataType "type".
 * getView inflates a layout for that kind and hands it to a matching reset method, which fills in
 * the text and sets click handlers. Every handler sends its new value through
 * SmartHomeBiz.setDeviceProperty with App.selectBoxDeviceNo and deviceNo, then shows a toast whose
 * text depends on the result code, where 0 means success.
 */
package com.app.ral.room.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.devlib.app.App;
import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.PropertyBean;
import com.app.ral.R;
import com.app.ral.views.NoScrollGridView;
import com.app.ral.views.SelectEnumDialog;
import com.app.ral.views.dialogs.EditorDialog;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

public class SmartHomeAdapter extends ArrayAdapter {
    /**
     * Private copy of the properties taken in the constructor. The count, the row kinds and the
     * bound beans all come from it, so later changes to the caller's list are not shown.
     */
    private final ArrayList<PropertyBean> objects = new ArrayList<>();

    /**
     * Row kinds with values 0 to 4, matching getViewTypeCount, so the list recycles a view only
     * into a row of the same kind and layout.
     */
    public static final int TYPE_SWITCH = 0; // 开关
    public static final int TYPE_ENUM = 1; // 枚举
    public static final int TYPE_EDITOR = 2; // 字符串 数字 时间
    public static final int TYPE_STRUCT = 3; // 结构体
    public static final int TYPE_IMAGE = 4; // 图像

    private String imageUrl;

    /**
     * Device number sent with every property update. It is read when a click fires, so it must be
     * set before the user taps a row.
     */
    private String deviceNo;

    public SmartHomeAdapter(Context context, int textViewResourceId, ArrayList<PropertyBean> objects) {
        super(context, textViewResourceId, objects);
        this.objects.addAll(objects);
    }

    @Override
    public int getCount() {
        // Adds one for the image row at position 0: with 3 properties there are 4 rows, and
        // position 3 shows objects.get(2).
        return objects.size() + 1;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE constants so that every value getItemViewType returns is a
        // valid recycling bucket.
        return 5;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_IMAGE;
        }
        // The tests run in order on substrings and the first match wins. A type such as "array"
        // matches none and falls back to a switch row, and so does a missing type, which becomes
        // the text "null".
        String type = String.valueOf(objects.get(position - 1).dataType.get("type"));
        if (type.contains("boolean")) {
            return TYPE_SWITCH;
        }
        if (type.contains("enum")) {
            return TYPE_ENUM;
        }
        if (type.contains("string") || type.contains("int") || type.contains("float") || type.contains("double") || type.contains("date")) {
            return TYPE_EDITOR;
        }
        if (type.contains("struct")) {
            return TYPE_STRUCT;
        }
        return TYPE_SWITCH;
    }

    /**
     * Makes the same decision as getItemViewType, and getView uses this copy. The two must give
     * the same kind for a position, or a recycled view of another layout would be handed to a
     * reset method.
     */
    private int getViewType(int position) {
        if (position == 0) {
            return TYPE_IMAGE;
        }
        String type = String.valueOf(objects.get(position - 1).dataType.get("type"));
        if (type.contains("boolean")) {
            return TYPE_SWITCH;
        }
        if (type.contains("enum")) {
            return TYPE_ENUM;
        }
        if (type.contains("string") || type.contains("int") || type.contains("float") || type.contains("double") || type.contains("date")) {
            return TYPE_EDITOR;
        }
        if (type.contains("struct")) {
            return TYPE_STRUCT;
        }
        return TYPE_SWITCH;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the image row gets a null bean, and its reset method never reads it.
        int itemType = getViewType(position);
        PropertyBean bean = position == 0 ? null : objects.get(position - 1);
        if (itemType == TYPE_SWITCH) {
            // A recycled convertView already has the layout for this kind, because the list
            // recycles by getItemViewType, so only a missing view is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_switch, null);
            }
            resetSwitchView(convertView, bean);
        } else if (itemType == TYPE_ENUM) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_enum, null);
            }
            resetEnumView(convertView, bean);
        } else if (itemType == TYPE_EDITOR) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_editor, null);
            }
            resetEditorView(convertView, bean);
        } else if (itemType == TYPE_STRUCT) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_struct, null);
            }
            resetStructView(convertView, bean);
        } else if (itemType == TYPE_IMAGE) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.smarthome_item_image, null);
            }
            resetIconView(convertView, imageUrl);
        }
        return convertView;
    }

    private void resetIconView(View convertView, String imageUrl) {
        ImageView iconView = convertView.findViewById(R.id.icon);
        // Picasso loads the image asynchronously and sets it on the view when it arrives.
        Picasso.with(getContext()).load(imageUrl).into(iconView);
    }

    private void resetSwitchView(View convertView, PropertyBean bean) {
        ImageView iconView = convertView.findViewById(R.id.icon);
        TextView titleView = convertView.findViewById(R.id.title);
        // A property counts as on when its value text equals the dataType trueValue or "1". A
        // missing trueValue becomes the text "null".
        String trueValue = bean.dataType.get("trueValue") + "";
        iconView.setImageResource(String.valueOf(bean.value).equals(trueValue) || String.valueOf(bean.value).equals("1") ? R.mipmap.icon_smarthome_open : R.mipmap.icon_smarthome_close);
        titleView.setText(bean.name);
        // The listener is set only for "rw"; any other row clears the one a recycled view had.
        if (bean.accessMode.equals("rw")) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current state is read again at click time: on if the value is "true" in
                    // any letter case, or "1". The opposite is sent as a Boolean, so value 1 sends
                    // false. The local bean is not changed, so the icon keeps its old state until
                    // the list is rebound with new data.
                    Boolean isOn = Boolean.parseBoolean(String.valueOf(bean.value)) || String.valueOf(bean.value).equals("1");
                    SmartHomeBiz.setDeviceProperty(getContext(), App.selectBoxDeviceNo, deviceNo, bean.id, !isOn, new OnHttpRequestListener<String>() {
                        @Override
                        public void onResult(int code, String msg, String data) {
                            Toast.makeText(getContext(), code != 0 ? "更新状态失败，原因是" + msg : "更新状态成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            convertView.setOnClickListener(null);
        }
    }

    private void resetEnumView(View convertView, PropertyBean bean) {
        TextView titleView = convertView.findViewById(R.id.title);
        TextView contentView = convertView.findViewById(R.id.content);
        titleView.setText(bean.name);
        // elements holds maps with "value" and "text". The first element whose value equals the
        // property value supplies the shown text: value "2" with element {value "2", text "High"}
        // shows High. With no match, the raw value is shown.
        ArrayList<LinkedTreeMap> elements = (ArrayList<LinkedTreeMap>) bean.dataType.get("elements");
        Boolean hasSetText = false;
        for (LinkedTreeMap map : elements) {
            String value = (String) map.get("value");
            String text = (String) map.get("text");
            if (value.equals(String.valueOf(bean.value))) {
                contentView.setText(text);
                hasSetText = true;
                break;
            }
        }
        if (hasSetText == false) {
            contentView.setText(String.valueOf(bean.value));
        }
        // The enum row's click handler is set whatever the accessMode is. The dialog returns the
        // chosen option's value, which is sent as a string.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectEnumDialog(getContext(), bean).setSelectNumListener(new SelectEnumDialog.SelectEnumListener() {
                    @Override
                    public void onSelectedEnumCallback(PropertyBean bean, String value) {
                        SmartHomeBiz.setDeviceProperty(getContext(), App.selectBoxDeviceNo, deviceNo, bean.id, value, new OnHttpRequestListener<String>() {
                            @Override
                            public void onResult(int code, String msg, String data) {
                                Toast.makeText(getContext(), code != 0 ? "更新状态失败，原因是" + msg : "更新状态成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).show();
            }
        });
    }

    private void resetEditorView(View convertView, PropertyBean bean) {
        TextView titleView = convertView.findViewById(R.id.title);
        TextView contentView = convertView.findViewById(R.id.content);
        titleView.setText(bean.name);
        contentView.setText(String.valueOf(bean.value));
        // Only an exact "r" hides the arrow and clears the listener. Every other mode is treated as
        // editable.
        if (bean.accessMode.equals("r")) {
            convertView.findViewById(R.id.jiantou).setVisibility(View.GONE);
            convertView.setOnClickListener(null);
        } else {
            convertView.findViewById(R.id.jiantou).setVisibility(View.VISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new EditorDialog(getContext()).setTitle("输入" + bean.name).setContent(String.valueOf(bean.value)).setClickListener(new EditorDialog.OnClickListener() {
                        @Override
                        public void onRightClick(String content) {
                            // The text is converted by the first matching type word. For "int",
                            // BigDecimal truncates, so 12.7 becomes 12; float and double keep the
                            // fraction, and string or date input is sent as typed. Text that is
                            // not a number makes BigDecimal throw, and the catch shows the
                            // input-error toast without sending anything.
                            Object newValue = content;
                            try {
                                String type = String.valueOf(bean.dataType.get("type"));
                                if (type.contains("int")) {
                                    newValue = new BigDecimal(content).intValue();
                                } else if (type.contains("float")) {
                                    newValue = new BigDecimal(content).floatValue();
                                } else if (type.contains("double")) {
                                    newValue = new BigDecimal(content).doubleValue();
                                }
                                SmartHomeBiz.setDeviceProperty(getContext(), App.selectBoxDeviceNo, deviceNo, bean.id, newValue, new OnHttpRequestListener<String>() {
                                    @Override
                                    public void onResult(int code, String msg, String data) {
                                        Toast.makeText(getContext(), code != 0 ? "更新状态失败，原因是" + msg : "更新状态成功", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), "输入参数不符合要求，请仔细检查", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onLeftClick() {

                        }
                    }).show();
                }
            });
        }
    }

    private void resetStructView(View convertView, PropertyBean bean) {
        TextView titleView = convertView.findViewById(R.id.title);
        NoScrollGridView gridView = convertView.findViewById(R.id.gridView);
        titleView.setText(bean.name);

        ArrayList<GridItem> gridItems = new ArrayList<>();
        ArrayList<LinkedTreeMap> props = (ArrayList<LinkedTreeMap>) bean.dataType.get("props");
        // The TypeToken gives Gson the generic map type, keyed by field id, into which the
        // property's current value is parsed.
        Type type = new TypeToken<LinkedTreeMap<String, Object>>() {
        }.getType();
        // A null value becomes the text "null", which Gson parses to null. propsMap can then be
        // null, and the loop leaves every plain field's content empty.
        LinkedTreeMap propsMap = SystemBiz.gson.fromJson(String.valueOf(bean.value), type);
        for (LinkedTreeMap map : props) {
            GridItem gridItem = new GridItem();
            gridItem.setTitle((String) map.get("name"));
            gridItem.setId((String) map.get("id"));
            gridItem.setDataType((String) ((LinkedTreeMap) map.get("dataType")).get("type"));
            LinkedTreeMap linkedTreeMap = (LinkedTreeMap) map.get("dataType");
            // Nested struct or array fields show a fixed placeholder instead of their value.
            if (linkedTreeMap.get("type").equals("struct") || linkedTreeMap.get("type").equals("array")) {
                gridItem.setContent("更多信息");
            } else {
                if (propsMap == null || propsMap.get(map.get("id")) == null) {
                    gridItem.setContent("");
                } else {
                    if (linkedTreeMap.get("type").equals("int")) {
                        // Numbers parsed into an Object map arrive as doubles, so a stored 5 reads
                        // as 5.0 and is shown as "5" after BigDecimal intValue.
                        gridItem.setContent(new BigDecimal(String.valueOf(propsMap.get(map.get("id")))).intValue() + "");
                    } else {
                        gridItem.setContent(String.valueOf(propsMap.get(map.get("id"))));
                    }
                }
            }
            gridItems.add(gridItem);
        }
        // The grid adapter and click listener are created only once per grid view. Later binds
        // replace only the data, and the listener reads the bound bean and items from the grid.
        gridView.setTag(bean);
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(new GridViewAdapter(getContext(), R.layout.smarthome_gridview_item, gridItems));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PropertyBean bean = (PropertyBean) parent.getTag();
                    GridItem gridItem = (GridItem) parent.getItemAtPosition(position);
                    // Nested struct fields are not edited here. For other fields, the dialog is
                    // prefilled with the text the grid cell currently shows.
                    if (gridItem.getDataType().equals("struct")) {
                        return;
                    }
                    GridViewAdapter.ViewHolder holder = (GridViewAdapter.ViewHolder) view.getTag();
                    new EditorDialog(getContext()).setTitle("输入" + bean.name).setContent(String.valueOf(holder.contentView.getText().toString())).setClickListener(new EditorDialog.OnClickListener() {
                        @Override
                        public void onRightClick(String content) {
                            Object newValue = content;
                            try {
                                String type = String.valueOf(gridItem.getDataType());
                                if (type.contains("int")) {
                                    newValue = new BigDecimal(content).intValue();
                                } else if (type.contains("float")) {
                                    newValue = new BigDecimal(content).floatValue();
                                } else if (type.contains("double")) {
                                    newValue = new BigDecimal(content).doubleValue();
                                }
                                // The whole struct is resent: the current value is parsed as a
                                // JSON object, only this field's key is set, and the result goes
                                // out as a string. For example, {"a":1,"b":2} with b set to 5
                                // sends {"a":1,"b":5}. A value that is not a JSON object throws
                                // and ends in the same input-error toast.
                                JSONObject jsonObject = new JSONObject(String.valueOf(bean.value));
                                jsonObject.put(gridItem.getId(), newValue);
                                SmartHomeBiz.setDeviceProperty(getContext(), App.selectBoxDeviceNo, deviceNo, bean.id, jsonObject.toString(), new OnHttpRequestListener<String>() {
                                    @Override
                                    public void onResult(int code, String msg, String data) {
                                        Toast.makeText(getContext(), code != 0 ? "更新状态失败，原因是" + msg : "更新状态成功", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), "输入参数不符合要求，请仔细检查", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onLeftClick() {

                        }
                    }).show();
                }
            });
        } else {
            // The reused grid gets the new items and redraws, and its existing listener finds the
            // bean in the tag set above.
            GridViewAdapter gridViewAdapter = (GridViewAdapter) gridView.getAdapter();
            gridViewAdapter.setGridData(gridItems);
            gridViewAdapter.notifyDataSetChanged();
        }
    }
}
