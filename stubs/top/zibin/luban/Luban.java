// Stand-in for Luban 1.1.x (top.zibin), which no registry here serves: shrinks images to JPEG files in the cache folder off the main thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    private Luban() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private final List<String> paths = new ArrayList<>();
        private OnCompressListener listener;

        private Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** Images to compress, given as paths (String) or File objects. */
        public <T> Builder load(List<T> list) {
            if (list != null) {
                for (T t : list) {
                    if (t instanceof File) paths.add(((File) t).getAbsolutePath());
                    else if (t != null) paths.add(t.toString());
                }
            }
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        /** Compresses every image on a worker thread: onStart, then onSuccess or onError per image, all on the main thread. */
        public void launch() {
            final Handler main = new Handler(Looper.getMainLooper());
            final List<String> todo = new ArrayList<>(paths);
            new Thread(() -> {
                for (String path : todo) {
                    main.post(() -> {
                        if (listener != null) listener.onStart();
                    });
                    try {
                        final File out = compress(path);
                        main.post(() -> {
                            if (listener != null) listener.onSuccess(out);
                        });
                    } catch (final Exception e) {
                        main.post(() -> {
                            if (listener != null) listener.onError(e);
                        });
                    }
                }
            }, "luban-compress").start();
        }

        /**
         * Every image is re-encoded here, however small, unlike Luban, which by default hands back
         * files under 100 KB untouched.
         */
        private File compress(String path) throws IOException {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            decode(path, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) throw new IOException("not an image: " + path);
            // The sample size only doubles while halving the longer side again still leaves at
            // least 1280 pixels, unlike Luban, which derives it from the aspect ratio.
            int sample = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            // EXIF orientation is not applied here, unlike Luban, which rotates a decoded JPEG to
            // match it.
            Bitmap bitmap = decode(path, opts);
            if (bitmap == null) throw new IOException("cannot decode: " + path);
            File dir = new File(context.getCacheDir(), "compressed_images");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            File out = new File(dir, System.nanoTime() + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) throw new IOException("cannot encode: " + path);
            } finally {
                bitmap.recycle();
            }
            return out;
        }

        private static Bitmap decode(String path, BitmapFactory.Options opts) throws IOException {
            try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        }
    }
}
