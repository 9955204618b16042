// Stand-in for the image-loading hook of picture_selector (com.cl), which no registry here serves: the app supplies how grid cells are loaded.
package com.cl.picture_selector.utils;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String imagePath);

    void loadPreImage(ImageView imageView, String imagePath);

    void clearMemoryCache();
}
