// Stand-in for the picker builder of picture_selector (com.cl), which no registry here serves: collects options and starts ImagePickerActivity.
package com.cl.picture_selector;

import android.app.Activity;
import android.content.Intent;

import com.cl.picture_selector.utils.ImageLoader;

import java.util.ArrayList;

public class ImagePicker {
    /** Result extra: ArrayList<String> of the chosen image paths. */
    public static final String EXTRA_SELECT_IMAGES = "selectItems";
    private static final ImagePicker INSTANCE = new ImagePicker();

    // Options read by ImagePickerActivity.
    String title;
    boolean showLoading = true;
    String loadingText;
    int maxCount = 1;
    ImageLoader imageLoader;
    ArrayList<String> imagePaths = new ArrayList<>();

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public ImagePicker setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Accepted for the caller's chain; this stand-in has no camera tile. */
    public ImagePicker showCamera(boolean show) {
        return this;
    }

    /** Accepted for the caller's chain; this stand-in always lists images. */
    public ImagePicker showImage(boolean show) {
        return this;
    }

    /** Accepted for the caller's chain; this stand-in never lists videos. */
    public ImagePicker showVideo(boolean show) {
        return this;
    }

    public ImagePicker showLoading(boolean show, String text) {
        this.showLoading = show;
        this.loadingText = text;
        return this;
    }

    public ImagePicker setMaxCount(int maxCount) {
        this.maxCount = Math.max(1, maxCount);
        return this;
    }

    /** Accepted for the caller's chain: images and videos are never mixed here anyway. */
    public ImagePicker setSingleType(boolean singleType) {
        return this;
    }

    public ImagePicker setImageLoader(ImageLoader loader) {
        this.imageLoader = loader;
        return this;
    }

    /** Paths shown as already chosen when the picker opens (null: none). */
    public ImagePicker setImagePaths(ArrayList<String> paths) {
        this.imagePaths = paths == null ? new ArrayList<>() : new ArrayList<>(paths);
        return this;
    }

    /** Opens the picker; it answers RESULT_OK with the chosen paths under "selectItems". */
    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class), requestCode);
    }
}
