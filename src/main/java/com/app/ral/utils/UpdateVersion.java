/*
 * Downloads an APK from a URL into the app's external files directory and shows progress in a
 * notification built on a custom layout. When the download succeeds it removes that notification
 * and opens the system installer on the file. When it fails it swaps the progress notification for
 * a separate failure notice. Progress callbacks and the final cleanup share the one Notification
 * object and the same notification id.
 */
package com.app.ral.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.app.ral.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

public class UpdateVersion {
    public static void updateVersion(final Activity activity, String url) {
        final String filePath = activity.getExternalFilesDir(null).getAbsolutePath();
        final RemoteViews views = new RemoteViews(activity.getPackageName(), R.layout.updateversion);
        final NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification;

        // From Android 8 (O), a notification must belong to a channel. Creating a channel with an
        // id that already exists does not make a duplicate, so this can run on every update.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String newChannelId = "channel_rl_update";
            String channelName = "示例应用";
            NotificationChannel channel = new NotificationChannel(newChannelId,
                    channelName, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(activity)
                    .setChannelId(newChannelId)
                    .setContentTitle("正在下载...")
                    .setContentText("0%")
                    .setSmallIcon(R.mipmap.appicon);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity)
                    .setContentTitle("正在下载...")
                    .setContentText("0%")
                    .setSmallIcon(R.mipmap.appicon)
                    .setOngoing(true);
            notification = builder.build();
        }

        // The custom RemoteViews layout replaces the builder's standard content. Its app name,
        // percentage text and progress bar start at 0 of a maximum of 100.
        notification.contentView = views;
        notification.contentView.setTextViewText(R.id.apkname, activity.getString(R.string.app_name));
        notification.contentView.setTextViewText(R.id.progress_tv, "0%");
        notification.contentView.setProgressBar(R.id.progressBar, 100, 0, false);

        notification.contentIntent = PendingIntent.getActivity(activity, 0, new Intent(), 0);
        // Progress updates and the success and failure cleanup all post or cancel id 4136. That is
        // how the same notification is updated in place and then removed.
        mNotificationManager.notify(4136, notification);

        try {
            // The request is a POST, not a GET. The file goes into filePath, and passing null
            // leaves the file name to FileCallback.
            OkGo.<File>post(url).execute(new FileCallback(filePath, null) {
                @Override
                public void onSuccess(File file, Call call, Response response) {
                    try {
                        // The progress notification is removed before the installer opens, so it
                        // does not stay behind at its last percentage.
                        mNotificationManager.cancel(4136);
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                            Uri contentUri = FileProvider.getUriForFile(activity, "com.app.ral_pad.fileProvider", file);//与manifest中provider 的 authorities 属性值保持一致
                            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        } else {
                            // setFlags replaces any flags already set rather than adding to them,
                            // so each branch ends with only the one flag it sets.
                            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        activity.startActivity(install);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                    // progress is a fraction between 0 and 1, and the cast truncates it. For
                    // example, 0.4567 becomes 45, shown as "45%" with the bar at 45 of 100.
                    int persent = (int) (progress * 100);

                    notification.contentView.setTextViewText(R.id.progress_tv, persent + "%");
                    notification.contentView.setProgressBar(R.id.progressBar, 100, persent, false);
                    // contentView already points to views, so the edits above have been applied.
                    // Notifying again with id 4136 redraws the existing notification.
                    notification.contentView = views;
                    mNotificationManager.notify(4136, notification);
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    // The failure notice uses id 4137, so cancelling 4136 cannot remove it, and it
                    // stays visible after the progress notification is gone.
                    mNotificationManager.cancel(4136);
                    Notification mNotification;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        String newChannelId = "channel_rl_update";
                        String channelName = "示例应用";
                        NotificationChannel channel = new NotificationChannel(newChannelId,
                                channelName, NotificationManager.IMPORTANCE_LOW);
                        mNotificationManager.createNotificationChannel(channel);

                        Notification.Builder builder = new Notification.Builder(activity)
                                .setChannelId(newChannelId)
                                .setContentTitle("下载失败")
                                .setContentText("0%")
                                .setSmallIcon(R.mipmap.appicon);

                        mNotification = builder.build();
                    } else {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity)
                                .setContentTitle("下载失败")
                                .setContentText("0%")
                                .setSmallIcon(R.mipmap.appicon)
                                .setOngoing(true);
                        mNotification = builder.build();
                    }

                    // Assigning flags overwrites it rather than adding to it. Below Android 8,
                    // this drops the ongoing flag that setOngoing(true) set, so the notice can be
                    // swiped away and disappears when tapped.
                    mNotification.defaults = Notification.DEFAULT_SOUND;
                    mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                    mNotificationManager.notify(4137, mNotification);
                }
            });
        } catch (Exception e) {
            // This only catches exceptions thrown while the request is being set up. Failures
            // during the download itself arrive in onError.
            Log.e("update version failure,", e.getMessage());
        }
    }
}
