/*
 * Starts one OkHttp call per download and streams the response body into a file. The listener is
 * called on OkHttp's thread after every chunk and once more at the end with isLoadEnd true. The
 * canceled flag set by cancel() stops the copy loop and suppresses every later report, so a
 * canceled download ends silently. An instance keeps only its latest call.
 */
package com.app.devlib.util.retrofit.download;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a url into the app's files folder (external if there is one), named after the url's
 * last path segment, reporting progress until the end (success or failure); cancel() stops it
 * without a further report.
 */
public class DownloadApiRequest {
    private Call call;
    private volatile boolean canceled;

    public interface OnDownloadListener {
        void onDownload(boolean isLoadEnd, long total, long currentLength);
    }

    /**
     * Every download starts anew; resume is not supported and ignored.
     */
    public void download(Context context, String url, boolean resume, final OnDownloadListener listener) {
        // getExternalFilesDir returns null when no external storage is available, so the internal
        // files folder is used instead.
        File dir = context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();
        String name = Uri.parse(url).getLastPathSegment();
        final File file = new File(dir, name == null ? "download" : name);
        // Any earlier file of the same name is removed first, so every download starts from zero
        // bytes.
        file.delete();
        call = new OkHttpClient().newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!canceled) listener.onDownload(true, 0, 0);
            }

            @Override
            public void onResponse(Call call, Response response) {
                long current = 0, total = 0;
                try (Response r = response; InputStream in = r.body().byteStream();
                     FileOutputStream out = new FileOutputStream(file)) {
                    // An error status throws inside the try, so the streams are closed and the
                    // download ends with what was counted, 0 bytes.
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    // contentLength is -1 when the server sends no length.
                    total = r.body().contentLength();
                    byte[] buffer = new byte[8192];
                    for (int n; !canceled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        listener.onDownload(false, total, current);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached after success and after an I/O error alike, so the end report does not
                // say which. For example, a 404 ends with total 0 and current 0.
                if (!canceled) listener.onDownload(true, total, current);
            }
        });
    }

    public void cancel() {
        canceled = true;
        if (call != null) call.cancel();
    }
}
