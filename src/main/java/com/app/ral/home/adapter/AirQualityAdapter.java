/*
 * Lists air quality readings, each row showing an icon, the value with its unit, and the metric
 * name. Row height comes from the RecyclerView passed to the constructor: each row takes a third
 * of it, and the icon is sized from that. A 1024 by 552 screen uses a larger icon proportion and
 * fixed text sizes. On binding, the "switch_serial" preference decides whether Glide loads the
 * bean's icon source or a bundled image chosen by metric key.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class AirQualityAdapter extends BaseViewAdapter {

    private List<AirQualityBean> list;
    /**
     * Read only in the holder constructor, to size each row from the list's current height.
     */
    private RecyclerView rv;

    public AirQualityAdapter(Context context, RecyclerView rv) {
        super(context);
        this.rv=rv;
    }

    public void setList(List<AirQualityBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AirQualityViewHolder(context,this,LayoutInflater.from(context).inflate(R.layout.airquality_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    class AirQualityViewHolder extends BaseViewHolder {

        ImageView ap_img;
        TextView airquality_tv,airquality_unit_tv,airquality_title_tv;

        public AirQualityViewHolder(Context context, BaseViewAdapter adapter, @NonNull View itemView) {
            super(context, adapter, itemView);
            System.out.println("//////////////////item size is:"+itemView.getWidth()+":"+itemView.getHeight()+" "+itemView.getId());
            // Each row is fixed at a third of the list's height when the holder is created, so
            // three rows fill the visible area. For example, a list 600 tall gives rows 200 tall.
            itemView.getLayoutParams().height=rv.getHeight()/3;
            this.ap_img=getView(itemView,R.id.ap_img);
            // The icon is kept square. With a 200 row, the value passed to getViewWidth is 198 on
            // the 1024 by 552 screen and 140 on any other.
            if (App.width==1024 && App.height==552){
                ap_img.setLayoutParams(new RelativeLayout.LayoutParams(BaseActivity.getViewWidth((int)(itemView.getLayoutParams().height*0.99)),BaseActivity.getViewWidth((int)(itemView.getLayoutParams().height*0.99))));
            }else {
                ap_img.setLayoutParams(new RelativeLayout.LayoutParams(BaseActivity.getViewWidth((int)(itemView.getLayoutParams().height*0.7)),BaseActivity.getViewWidth((int)(itemView.getLayoutParams().height*0.7))));
            }
            this.airquality_tv= getView(itemView,R.id.airquality_tv);
            this.airquality_unit_tv= getView(itemView,R.id.airquality_unit_tv);
            this.airquality_title_tv = getView(itemView,R.id.airquality_title_tv);

            // Only this screen size overrides the layout's text sizes; on other screens the layout
            // values stay.
            if (App.width==1024 && App.height==552){
                airquality_tv.setTextSize(Utils.px2sp(context,18));
                airquality_unit_tv.setTextSize(Utils.px2sp(context,12));
                airquality_title_tv.setTextSize(Utils.px2sp(context,13));
            }

            WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            if (ap_img.getLayoutParams()==null){
                ap_img.setLayoutParams(new RelativeLayout.LayoutParams(BaseActivity.getViewWidth( 30),BaseActivity.getViewWidth( 30)));
            }
        }

        @Override
        public void refreshUi(int position, BaseBean bean) {
            super.refreshUi(position, bean);
            AirQualityBean aq= (AirQualityBean) bean;

            // The preference defaults to false, so unless serial mode is switched on, the icon
            // comes from aq.icon.
            if (!SharedPrefUtils.obtainBooleanData(AirQualityAdapter.this.context,"switch_serial",false)) {
                Glide.with(AirQualityAdapter.this.context).load(aq.icon).into(ap_img);
            }else {
                // Serial mode: pick a bundled icon by metric key
                int ico = R.mipmap.ico_aqi_temperature;
                // Any key not listed here, temperature included, keeps the temperature icon set
                // just above. The two tvoc keys share one icon.
                switch (aq.key) {
                    case "tvocCon":
                    case "tvocLevel":
                        ico = R.mipmap.ico_aqi_tvoclevel;
                        break;
                    case "co2":
                        ico = R.mipmap.ico_aqi_co2;
                        break;
                    case "PM25":
                        ico = R.mipmap.ico_aqi_pm25;
                        break;
                    case "humidity":
                        ico = R.mipmap.ico_aqi_humidity;
                        break;
                }
                Glide.with(AirQualityAdapter.this.context).load(ico).into(ap_img);
            }
            // A trailing ".0" is dropped so whole numbers show without a decimal: "25.0" becomes
            // "25", while "25.5" stays. aq.value must be non-null.
            airquality_tv.setText(aq.value.endsWith(".0")? aq.value.replace(".0",""):aq.value);
            airquality_unit_tv.setText(aq.unit);
            airquality_title_tv.setText(aq.name);
        }
    }
}
