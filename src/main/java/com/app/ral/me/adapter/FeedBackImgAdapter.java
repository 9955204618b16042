/*
 * Shows a grid of up to nine chosen image paths plus an add tile that opens the image picker.
 * getItemCount and getItemViewType together place the add tile: at position 0 when the list is
 * null or empty, otherwise after the last image while fewer than nine are held. Both holder types
 * make their item a square of imgSize. The picker starts with request code 2002 and the current
 * list, and the grid only redraws with new picks once setImgs is called again.
 */
package com.app.ral.me.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.R;
import com.app.ral.utils.GlideLoader;
import com.bumptech.glide.Glide;
import com.cl.picture_selector.ImagePicker;

import java.util.ArrayList;

public class FeedBackImgAdapter extends BaseViewAdapter {
    /**
     * Held by reference, not copied, so delete taps remove paths from the same list the caller
     * passed to setImgs.
     */
    private ArrayList<String> imgs;
    /**
     * Side length in pixels of every tile, computed once in the constructor from a design width of
     * 216.
     */
    private int imgSize;

    public void setImgs(ArrayList<String> imgs) {
        this.imgs = imgs;
        notifyDataSetChanged();
    }

    public ArrayList<String> getImgs(){
        return imgs;
    }

    public FeedBackImgAdapter(Context context) {
        super(context);
        // The cast requires a BaseActivity context; any other context throws ClassCastException
        // here.
        imgSize = ((BaseActivity) context).getViewWidth(216);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is the add tile and any other value is an image tile. Views are inflated
        // without a parent, which is why the holders set their own layout params.
        return 1 == viewType ? new FeedBackAddImgViewHolder(context, this, View.inflate(context, R.layout.feedback_add_img, null))
                : new FeedBackImgViewHolder(context, this, View.inflate(context, R.layout.feedback_imgs_item, null));
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0){
            // A null or empty list gives a count of 1, so this single position is the add tile.
            return (null==imgs || imgs.isEmpty())?1:2;
        }
        // Example: three images give a count of 4; positions 0 to 2 are images, and position 3 is
        // the add tile because 3 < 9. With nine images the count is 9 and position 8 is still an
        // image.
        return position ==  getItemCount()-1 && imgs.size() < 9?1:2;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // No bean is passed; the holders read imgs by position themselves.
        holder.refreshUi(position, null);
    }

    @Override
    public int getItemCount() {
        // One extra slot is kept for the add tile until nine images are held.
        return null!=imgs?(imgs.size()<9?imgs.size()+1:imgs.size()):1;
    }


    class FeedBackImgViewHolder extends BaseViewHolder {
        ImageView imageview, del_img;

        public FeedBackImgViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            // Inflating with a null root leaves the params null, so new ones are created;
            // otherwise the existing ones are resized.
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(new ViewGroup.LayoutParams(imgSize, imgSize));
            } else {
                itemView.getLayoutParams().height = itemView.getLayoutParams().width = imgSize;
            }

            imageview = getView(itemView, R.id.imageview);
            del_img = getView(itemView, R.id.del_img);
        }

        @Override
        public void refreshUi(int position, BaseBean bean) {
            super.refreshUi(position, bean);
            // The image loads only while the "switch_serial" preference is false (its default);
            // otherwise the view keeps whatever it showed before.
            if(!SharedPrefUtils.obtainBooleanData(context,"switch_serial",false)){
                Glide.with(context).load(imgs.get(position)).into(imageview);
            }

            // The listener captures the bound position. notifyDataSetChanged rebinds every holder,
            // so positions stay current, and the add tile comes back once fewer than nine remain.
            del_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    imgs.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
    }

    class FeedBackAddImgViewHolder extends BaseViewHolder {

        public FeedBackAddImgViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(new ViewGroup.LayoutParams(imgSize, imgSize));
            } else {
                itemView.getLayoutParams().height = itemView.getLayoutParams().width = imgSize;
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing imgs preselects the earlier choices, and a maximum of 9 matches the
                    // adapter's limit. The context must be an Activity for start to compile and
                    // run.
                    ImagePicker.getInstance().setTitle(context.getResources().getString(R.string.app_name))//设置标题
                            .showCamera(true)                                   //设置是否显示拍照按钮
                            .showImage(true)                                     //设置是否展示图片
                            .showVideo(false)                                    //设置是否展示视频
                            .showLoading(true, "图片载入中...")                    //设置是否展示加载进度条
                            .setMaxCount(9)                                     //设置最大选择图片数目
                            .setSingleType(true)
                            .setImageLoader(new GlideLoader())                 //设置自定义图片加载器
                            .setImagePaths(imgs)   //保存上一次选择图片的状态
                            .start((Activity) context, 2002); //2002 为 requestCode
                }
            });
        }
    }
}
