package com.app.devlib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Takes a photo with the camera app or picks one from the gallery, then has the system crop it
 * to a square; the activity hands its results to handlerOnActivtyResult, and the callback gets the
 * cropped file as a file:// Uri.
 */
public class SysPhotoCropper {
    /**
     * Results with other request codes are left to the activity, so these must not clash with its
     * own codes.
     */
    private static final int REQUEST_CAMERA = 3101, REQUEST_GALLERY = 3102, REQUEST_CROP = 3103;

    private final Activity activity;
    private final PhotoCropCallBack callBack;
    private final File dir, cameraFile;
    private File cropFile;

    public interface PhotoCropCallBack {
        void onPhotoCropped(Uri uri);

        void onFailed(String message);
    }

    public SysPhotoCropper(Activity activity, PhotoCropCallBack callBack) {
        this.activity = activity;
        this.callBack = callBack;
        // The external cache is preferred, with the internal cache when external storage is
        // unavailable.
        dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        // Fixed name, so each camera shot overwrites the one before.
        cameraFile = new File(dir, "photo_camera.jpg");
        cropFile = new File(dir, "photo_crop.jpg");
    }

    public void cropForCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full photo to this Uri rather than returning it in the result.
        start(intent.putExtra(MediaStore.EXTRA_OUTPUT, shared(cameraFile)), REQUEST_CAMERA);
    }

    public void cropForGallery() {
        start(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_GALLERY);
    }

    /**
     * Returns true when the request was one of this cropper's.
     */
    public boolean handlerOnActivtyResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY && requestCode != REQUEST_CROP) {
            return false;
        }
        // A cancelled step is claimed but reported to neither callback.
        if (resultCode != Activity.RESULT_OK) {
            return true;
        }
        if (requestCode == REQUEST_CAMERA) {
            // The same Uri given to the camera, so the crop reads the photo just taken.
            crop(shared(cameraFile));
        } else if (requestCode == REQUEST_GALLERY) {
            if (data == null || data.getData() == null) callBack.onFailed("获取图片失败");
            else crop(data.getData());
        } else if (cropFile.length() > 0) {
            callBack.onPhotoCropped(Uri.fromFile(cropFile));
        } else {
            callBack.onFailed("裁剪图片失败");
        }
        return true;
    }

    private void crop(Uri source) {
        // A new file for each crop: image caches key on the path, so a reused one shows the old crop.
        cropFile = new File(dir, "photo_crop_" + System.currentTimeMillis() + ".jpg");
        Uri output = shared(cropFile);
        // Not a public platform action; when no app handles it, start reports onFailed.
        Intent intent = new Intent("com.android.camera.action.CROP")
                .setDataAndType(source, "image/*")
                .putExtra("crop", "true")
                .putExtra("aspectX", 1).putExtra("aspectY", 1)
                .putExtra("outputX", 300).putExtra("outputY", 300)
                .putExtra("return-data", false)
                .putExtra("outputFormat", "JPEG")
                .putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant flags cover the clip data too, so the crop app may write the output.
        intent.setClipData(ClipData.newRawUri("output", output));
        start(intent, REQUEST_CROP);
    }

    private void start(Intent intent, int requestCode) {
        // Both grants go on every request, so the camera or crop app can read and write the shared
        // Uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // The result comes back to the activity, which must hand it to handlerOnActivtyResult.
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            callBack.onFailed("没有可用的应用");
        }
    }

    /**
     * content:// Uri of a file through the app's FileProvider (the authority the manifest gives it).
     */
    private Uri shared(File file) {
        try {
            // Finds the FileProvider declared in the manifest, so its authority is not written
            // into the code.
            for (ProviderInfo p : activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                if (p.name.equals(FileProvider.class.getName())) {
                    return FileProvider.getUriForFile(activity, p.authority, file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Used when no FileProvider is declared or the lookup fails.
        return Uri.fromFile(file);
    }
}
