// Stands in for OkGo 2.x's FileCallback: saves a response body to a file, reporting progress on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.OkGo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class FileCallback {
    private final String destFileDir;
    private final String destFileName;

    /** destFileName null: the name comes from Content-Disposition or the URL's last path segment. */
    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    /** Main thread. */
    public abstract void onSuccess(File file, Call call, Response response);

    /** Main thread; progress runs 0..1, networkSpeed in bytes per second. */
    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }

    /** Main thread; response is null when no response arrived. */
    public void onError(Call call, Response response, Exception e) {
    }

    /** Called on the download thread with a successful response: writes the body to the file. */
    public File saveFile(Response response) throws IOException {
        File dir = new File(destFileDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, destFileName != null ? destFileName : fileName(response));
        ResponseBody body = response.body();
        final long total = body.contentLength();
        long start = System.currentTimeMillis();
        long lastReport = 0;
        long done = 0;
        byte[] buf = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= 100 || done == total) {
                    lastReport = now;
                    report(done, total, start, now);
                }
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        if (done != total) {
            report(done, done, start, System.currentTimeMillis());
        }
        return file;
    }

    private void report(final long done, final long total, long start, long now) {
        final float progress = total > 0 ? (float) done / total : 0f;
        final long speed = done * 1000 / Math.max(1, now - start);
        OkGo.getInstance().deliver(() -> downloadProgress(done, total, progress, speed));
    }

    private static String fileName(Response response) {
        String cd = response.header("Content-Disposition");
        if (cd != null) {
            for (String part : cd.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("filename=")) {
                    String name = part.substring(9).replace("\"", "").trim();
                    name = new File(name).getName();
                    if (!name.isEmpty()) {
                        return name;
                    }
                }
            }
        }
        List<String> segments = response.request().url().pathSegments();
        String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        return last.isEmpty() ? "download_" + System.currentTimeMillis() : last;
    }
}
