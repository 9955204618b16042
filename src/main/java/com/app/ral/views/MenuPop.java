/*
 * A popup window listing three fixed menu entries in a vertical RecyclerView, each with an icon
 * and a label. Tapping an entry stores it as the selection, redraws the list so only that row is
 * highlighted, reports the index to the registered listener and closes the popup. The sizes come
 * from the hosting BaseActivity's scaling helpers.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;

public class MenuPop extends PopupWindow {
    /**
     * MENU_ICONS and MENU_TEXTS are read at the same index, and the item count comes from
     * MENU_ICONS. MENU_TEXTS must therefore be at least as long, or binding a row throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] MENU_ICONS = new int[]{R.mipmap.icon_menu_1_on, R.mipmap.icon_menu_2_on, R.mipmap.icon_menu_3_on};
    public static final String[] MENU_TEXTS = new String[]{"首页", "智能家居", "我的"};

    Context context;
    /**
     * Because this is static, the selection outlives each popup. A newly created MenuPop
     * highlights whichever entry was tapped last, or entry 0 at first.
     */
    private static int selectIndex = 0;
    private RecyclerView room_listview;

    public MenuPop(Context context) {
        super(context);
        View view = View.inflate(context, R.layout.more_room_pop, null);
        setContentView(view);

        room_listview = view.findViewById(R.id.room_listview);
        RecyclerViewLayout.setRecyclerViewVertical(context, room_listview);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The context must be a BaseActivity, or these casts throw ClassCastException. The values
        // 350 and 360 are passed to that activity's width and height helpers.
        setWidth(((BaseActivity) context).getViewWidth(350));
        setHeight(((BaseActivity) context).getViewHeight(360));
        room_listview.setAdapter(new MenuAdapter(context));

    }

    class MenuAdapter extends BaseViewAdapter {
        public MenuAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(context, this, View.inflate(context, R.layout.menu_item, null));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.refreshUi(position, null);
        }

        @Override
        public int getItemCount() {
            return MENU_ICONS.length;
        }

        class MenuViewHolder extends BaseViewHolder {
            TextView menu_tv;

            public MenuViewHolder(Context context, BaseViewAdapter adapter, View view) {
                super(context, adapter, view);
                menu_tv = getView(view, R.id.menu_tv);
                // The row is inflated with no parent, so it can have no layout params. In that
                // case it gets full width and a height of 80 scaled by the activity.
                if (menu_tv.getLayoutParams() == null) {
                    int h = ((BaseActivity) context).getViewHeight(80);
                    menu_tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
                }
            }

            @Override
            public void refreshUi(int position, BaseBean data) {
                super.refreshUi(position, data);

                Utils.setDrawable(MenuAdapter.this.context, 0, menu_tv, MENU_ICONS[position]);
                menu_tv.setText(MENU_TEXTS[position]);
                // Passing 0 clears the background, so only the selected row keeps the highlight.
                menu_tv.setBackgroundResource(selectIndex == position ? R.drawable.bg_menu_item : 0);

                menu_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The selection is stored and the list refreshed before the listener is
                        // called. The listener must be set before any tap, or this call throws
                        // NullPointerException.
                        selectIndex = position;
                        MenuAdapter.this.notifyDataSetChanged();
                        menuSelectListener.onMenuSelected(position);
                        MenuPop.this.dismiss();
                    }
                });
            }
        }
    }

    private OnMenuSelectListener menuSelectListener;

    public interface OnMenuSelectListener {
        void onMenuSelected(int index);
    }

    public void setMenuSelectListener(OnMenuSelectListener menuSelectListener) {
        this.menuSelectListener = menuSelectListener;
    }
}
