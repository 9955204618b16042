/*
 * Foreground service that downloads a file from the url extra and shows the progress in a
 * notification. Each start with a non-empty url ensures the manager and the foreground
 * notification exist, cancels any download still running, and starts a new DownloadApiRequest.
 * Progress callbacks rebuild and repost the notification at most every 500 ms. When the download
 * ends, the service is destroyed or its task is removed, the notification and the request are
 * cancelled and the manager reference is cleared.
 */
package com.app.devlib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.app.devlib.util.retrofit.download.DownloadApiRequest;

public class VersionUpgradeService extends Service {

    public static final String TAG = "VersionUpgradeService";

    private NotificationManager updateNotificationMgr;
    private Notification updateNotification;
    /**
     * Used as the notification id and, as text, as the channel id, so the two always match.
     */
    private int notificationId = 10111;

    private DownloadApiRequest downloadApiRequest;
    /**
     * Time of the last notification refresh. It starts at 0, so the first progress callback always
     * refreshes.
     */
    private long lastTime;
    NotificationChannel channel;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void createNotification() {
        // cancelNotification clears this field, so a later start sets up the notification and the
        // foreground state again.
        if (updateNotificationMgr == null) {
            updateNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Removes any leftover notification under this id before a fresh one is posted.
            updateNotificationMgr.cancel(notificationId);

            initNotification("");

            // Runs the service in the foreground with the empty-progress notification.
            startForeground(notificationId, updateNotification);
        }
    }

    /**
     * Builds a new notification each time. The channel is created once, on API 26 and above; the
     * title and text are set on every API level.
     */
    private void initNotification(String progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                channel = new NotificationChannel(String.valueOf(notificationId), TAG, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(false);
                channel.enableLights(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setSound(null, null);
                updateNotificationMgr.createNotificationChannel(channel);

                builder.setChannelId(String.valueOf(notificationId));
            }
        }

        System.out.println("++++contentText:" + progress);
        builder.setContentTitle("版本升级");
        builder.setContentText("正在下载..." + progress);
        builder.setColorized(true);

        updateNotification = builder.setSmallIcon(android.R.mipmap.sym_def_app_icon).setPriority(NotificationCompat.PRIORITY_MAX).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra("url");
            // A null intent, or one without a url, does nothing and falls through to the default
            // return.
            if (!TextUtils.isEmpty(url)) {
                createNotification();

                // A download still running is cancelled, so its end cannot stop the new one.
                if (downloadApiRequest != null) downloadApiRequest.cancel();
                downloadApiRequest = new DownloadApiRequest();
                downloadApiRequest.download(getApplicationContext(), url, false, new DownloadApiRequest.OnDownloadListener() {
                    @Override
                    public void onDownload(boolean isLoadEnd, long total, long currentLength) {

                        if (System.currentTimeMillis() - lastTime >= 500) { // 刷新间隔500ms
                            // Percent from bytes: 512 of 2048 gives 25, shown as "25%". A value of
                            // 0 shows no figure.
                            int progress = (int)(currentLength * 100.0F / total);
                            initNotification(progress > 0? progress + "%": "");
                            notificationMgr();
                            lastTime = System.currentTimeMillis();
                        }

                        // The notification and request are cleared before stopSelf, so the later
                        // onDestroy finds the manager null and only cancels the request again.
                        if (isLoadEnd) {
                            cancelNotification();
                            stopSelf();
                        }
                    }
                });
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void notificationMgr() {
        // Does nothing once cancelNotification has cleared the manager, so late callbacks cannot
        // repost.
        if (updateNotificationMgr != null) {
            updateNotificationMgr.notify(notificationId, updateNotification);
        }
    }

    private void cancelNotification() {
        if (updateNotificationMgr != null) {
            updateNotificationMgr.cancel(notificationId);
            // Cleared so that the next start with a url rebuilds the notification and calls
            // startForeground again.
            updateNotificationMgr = null;
        }

        if (downloadApiRequest != null) {
            downloadApiRequest.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelNotification();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task also cancels the notification and the request.
        cancelNotification();
    }
}
