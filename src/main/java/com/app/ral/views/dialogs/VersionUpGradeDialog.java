/*
 * Shows an upgrade text and, on the right button, starts a download service with the stored URL,
 * then dismisses. The text is copied into the view only once, in onCreate, so setUpgradeText must
 * come before the first show; the URL is read only when the download starts. Before Android 10
 * without storage write permission, the click only requests it and nothing is downloaded.
 * startVersionUpGrade is public so the download can also be started from outside after the
 * permission is granted.
 */
package com.app.ral.views.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.service.VersionUpgradeService;
import com.app.ral.R;

/**
 * New-version prompt; its button starts the download (VersionUpgradeService), asking for storage
 * permission first (request code 111) where the system still needs it.
 */
public class VersionUpGradeDialog extends Dialog {
    /**
     * Kept as an Activity because the permission check, the request and the service start all go
     * through it.
     */
    private final Activity activity;
    private String upgradeText, upgradeUrl;

    public VersionUpGradeDialog(Activity activity) {
        super(activity, R.style.RalDialog);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_version_upgrade);
        getWindow().setLayout(BaseActivity.getViewWidth(640), ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.content_tv)).setText(upgradeText);
        findViewById(R.id.right_btn).setOnClickListener(v -> {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // From Android 10 on, the permission check is skipped and the download starts at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, 111);
            } else {
                startVersionUpGrade();
            }
        });
    }

    public VersionUpGradeDialog setUpgradeText(String upgradeText) {
        this.upgradeText = upgradeText;
        return this;
    }

    public VersionUpGradeDialog setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
        return this;
    }

    public void startVersionUpGrade() {
        // The service gets the URL under the "url" extra: whatever setUpgradeUrl last stored, or
        // null if it was never called.
        activity.startService(new Intent(activity, VersionUpgradeService.class).putExtra("url", upgradeUrl));
        Toast.makeText(activity, "正在后台下载新版本", Toast.LENGTH_LONG).show();
        dismiss();
    }
}
