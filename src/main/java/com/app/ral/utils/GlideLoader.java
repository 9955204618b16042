/*
 * Loads image URLs into ImageViews with Glide, for the picture selector through the ImageLoader
 * interface and for other code through the static helpers. Each loader uses Glide's GIF decoder
 * only when the URL ends in ".gif", and shows an error drawable when a load fails. The static
 * helpers let callers choose that drawable.
 */
package com.app.ral.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.app.devlib.app.App;
import com.app.ral.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cl.picture_selector.utils.ImageLoader;

public class GlideLoader implements ImageLoader {

    @Override
    public void loadImage(ImageView imgCoverCv, String url) {
        // The emptiness check comes first, so a null or empty URL never reaches endsWith. It goes
        // to the plain load instead. The suffix test is case-sensitive, so "a.GIF" is loaded as a
        // still image.
        if (!TextUtils.isEmpty(url) && url.endsWith(".gif")) {
            Glide.with(imgCoverCv.getContext())
                    .asGif()
                    .load(url)
                    .error(R.drawable.default_load_img)
                    .into(imgCoverCv);
        } else {
            Glide.with(imgCoverCv.getContext())
                    .load(url)
                    .error(R.drawable.default_load_img)
                    .into(imgCoverCv);
        }
    }

    /**
     * Always loads through Glide's default path, without the GIF branch.
     */
    @Override
    public void loadPreImage(ImageView imgCoverCv, String url) {
        Glide.with(imgCoverCv.getContext())
                .load(url)
                .error(R.drawable.default_load_img)
                .into(imgCoverCv);
    }

    @Override
    public void clearMemoryCache() {
        // Uses the application instance rather than a view context, so this clears Glide's shared
        // memory cache for the whole process.
        Glide.get(App.instance).clearMemory();
    }

    public static void loadGlideImage(ImageView imgCoverCv, String url) {
        // Unlike loadImage, there is no emptiness check here, so a null URL throws a
        // NullPointerException before Glide is called.
        if (url.endsWith(".gif")) {
            Glide.with(imgCoverCv.getContext())
                    .asGif()
                    .load(url)
                    .error(R.drawable.default_load_img)
                    .into(imgCoverCv);
        } else {
            Glide.with(imgCoverCv.getContext())
                    .load(url)
                    .error(R.drawable.default_load_img)
                    .into(imgCoverCv);

        }

    }

    /**
     * Same as the two-argument version, but the caller chooses the drawable shown on failure.
     */
    public static void loadGlideImage(ImageView imgCoverCv, String url, int defalutImageRes) {
        if (url.endsWith(".gif")) {
            Glide.with(imgCoverCv.getContext())
                    .asGif()
                    .load(url)
                    .error(defalutImageRes)
                    .into(imgCoverCv);
        } else {
            Glide.with(imgCoverCv.getContext())
                    .load(url)
                    .error(defalutImageRes)
                    .into(imgCoverCv);
        }
    }
}
