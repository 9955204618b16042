package com.app.devlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * Small shared helpers: sizes, permissions, keyboard, files and app version.
 */
public class Utils {

    /**
     * A mainland mobile number: 11 digits starting with 13-19.
     */
    public static boolean isPhoneNumberValid(String phone) {
        // Only surrounding spaces are trimmed: " 13800138000 " passes while "138 0013 8000" fails.
        return phone != null && phone.trim().matches("1[3-9]\\d{9}");
    }

    /**
     * True when all permissions are granted; otherwise asks for them (the answer comes to
     * onRequestPermissionsResult with requestCode) and returns false.
     */
    public static boolean checkPermession(Activity activity, String[] permissions, int requestCode) {
        // Stops at the first missing permission and asks for the whole set; the system prompts
        // only for those not yet granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public static int dip2px(Context context, float dp) {
        // +0.5 rounds to nearest: 10dp at density 2.75 is 27.5, giving 28 pixels.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2sp(Context context, float px) {
        // Rounded the same way: 42px at scaledDensity 3.0 gives 14sp.
        return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * The view's measured width (type 0) or height (type 1), measuring it first if it has not
     * been laid out yet.
     */
    public static int getSize(View view, int type) {
        // Zero in both means not yet measured; UNSPECIFIED lets the view take the size it wants.
        if (view.getMeasuredWidth() == 0 && view.getMeasuredHeight() == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        }
        return type == 0 ? view.getMeasuredWidth() : view.getMeasuredHeight();
    }

    /**
     * Puts the drawable resId at position 0 left, 1 top, 2 right or 3 bottom of the text view,
     * keeping the others.
     */
    public static void setDrawable(Context context, int position, TextView textView, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            // setCompoundDrawables uses the bounds as set, so without them the drawable would not
            // show.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        Drawable[] drawables = textView.getCompoundDrawables();
        // position outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        drawables[position] = drawable;
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) return;
        // With nothing focused, the decor view's window token still lets the keyboard close.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Text of the asset fileName, or "" when it cannot be read.
     */
    public static String getContent(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Bytes are decoded only after all are read, so a multi-byte character split between
            // reads stays intact.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Total size in bytes of a file or of everything under a folder.
     */
    public static long getFileSizes(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a file, a missing path or an unreadable folder; only a real file
        // counts its length.
        if (children == null) return file.isFile() ? file.length() : 0;
        long size = 0;
        for (File child : children) size += getFileSizes(child);
        return size;
    }

    /**
     * Deletes everything under path; with deleteThisPath the folder itself too.
     */
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            // Children go first, since File.delete fails on a folder that is not empty.
            for (File child : children) deleteFolderFile(child.getAbsolutePath(), true);
        }
        // With deleteThisPath false a file path is still deleted; only a folder itself is kept.
        if (deleteThisPath || file.isFile()) file.delete();
    }

    /**
     * Size as text: "0B", "512B", "1.50KB", "2.00MB", "1.00GB".
     */
    public static String formetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // For example, 1536 gives "1.50KB"; 1024 * 1024 * 1024 is 1073741824, still within int.
        if (size < 1024) return size + "B";
        if (size < 1024 * 1024) return df.format(size / 1024.0) + "KB";
        if (size < 1024 * 1024 * 1024) return df.format(size / 1048576.0) + "MB";
        return df.format(size / 1073741824.0) + "GB";
    }

    public static int obtainVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 keeps any compared version number ahead of it.
            return 0;
        }
    }

    public static String obtainVersionName(Context context) {
        try {
            // versionName may itself be null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
