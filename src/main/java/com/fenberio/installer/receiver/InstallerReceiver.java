/*
 * Handles the status broadcasts of a PackageInstaller session and forwards each outcome to static
 * hooks on MainActivity. getPendingIntent builds an IntentSender that broadcasts the callback
 * action to this app's own package. When the user must confirm, the intent the system supplies is
 * started. Success calls onInstallSuccess, and every other status calls onInstallFail with a
 * localized message.
 */
package com.fenberio.installer.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;

import com.fenberio.installer.BuildConfig;
import com.fenberio.installer.InstallApplication;
import com.fenberio.installer.MainActivity;
import com.fenberio.installer.R;
import com.fenberio.installer.utils.LoggerUtils;

/**
 * @function 安装器广播处理器
 */
public class InstallerReceiver extends BroadcastReceiver {

    private static final String TAG = InstallerReceiver.class.getSimpleName();
    private static final String BROADCAST_ACTION = BuildConfig.APPLICATION_ID + ".INSTALL_CALLBACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        LoggerUtils.i(TAG, "onReceive");
        String action = intent.getAction();
        // -999 is returned when the extra is missing; it matches no case and so reaches the
        // default branch, which reports the numeric code.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        Bundle bundle = intent.getExtras();
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                LoggerUtils.i(TAG, "STATUS_PENDING_USER_ACTION");
                // 这里开始界面跳转，由用户来决定是否同意安装
                if (bundle != null) {
                    // For a pending user action the system puts the confirmation intent under
                    // EXTRA_INTENT; with no extras nothing is started and no callback fires.
                    Intent confirmIntent = (Intent) bundle.get(Intent.EXTRA_INTENT);
                    LoggerUtils.i(TAG, "targetIntent", confirmIntent);
                    MainActivity.startInstallForResult(confirmIntent);
                }
                break;
            case PackageInstaller.STATUS_SUCCESS:
                LoggerUtils.i(TAG, "STATUS_SUCCESS");
                MainActivity.onInstallSuccess();
                break;
            case PackageInstaller.STATUS_FAILURE:
                // Messages come from InstallApplication.langCtx, so they follow that context's
                // language.
                fail(status, intent, InstallApplication.langCtx.getString(R.string.err_install_failed));
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                fail(status, intent, InstallApplication.langCtx.getString(R.string.err_install_blocked));
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                fail(status, intent, InstallApplication.langCtx.getString(R.string.err_install_conflict));
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                fail(status, intent, InstallApplication.langCtx.getString(R.string.err_install_incompatible));
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                fail(status, intent, InstallApplication.langCtx.getString(R.string.err_install_invalid));
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                fail(status, intent, InstallApplication.langCtx.getString(R.string.err_install_storage));
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                fail(status, intent, InstallApplication.langCtx.getString(R.string.err_install_cancelled));
                break;
            default:
                fail(status, intent, InstallApplication.langCtx.getString(R.string.err_install_failed_code, status));
                break;
        }
    }

    /**
     * Appends the installer's own status message after a full-width colon when it is non-empty,
     * e.g. "<localized text>：<system message>", and passes the raw status code along.
     */
    private void fail(int result, Intent intent, String message) {
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (statusMessage != null && statusMessage.length() != 0) {
            message += "：" + statusMessage;
        }
        MainActivity.onInstallFail(result, message);
    }

    public static void register() {
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            InstallApplication.mApp.registerReceiver(new InstallerReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            InstallApplication.mApp.registerReceiver(new InstallerReceiver(), filter);
        }
    }

    public static IntentSender getPendingIntent(int reqCode) {
        // The explicit package limits delivery to this app.
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.setPackage(InstallApplication.mApp.getPackageName());
        // From Android 12 a mutability flag is required; mutable lets the installer add its status
        // extras when it sends the broadcast.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // Calls with the same reqCode share one PendingIntent, and FLAG_UPDATE_CURRENT refreshes
        // its extras rather than creating a second one.
        return PendingIntent.getBroadcast(InstallApplication.mApp, reqCode, intent, flags).getIntentSender();
    }
}
