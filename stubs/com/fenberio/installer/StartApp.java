/*
 * The README's start: runs the real InstallApplication and MainActivity under Robolectric as the
 * host. It prints the screen (texts of the visible views and open dialogs), clicks the views whose
 * texts the system property app.click lists (comma separated), starts the services the app asks
 * for, keeps the main looper running while downloads and extraction work, and prints toasts,
 * notifications, broadcasts and started activities. The device's installer is PackageInstallerStub:
 * when it asks for the user's confirmation, the clicks "Confirm" and "Cancel" answer it.
 */
package com.fenberio.installer;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackageInstallerStub.class)
public class StartApp {
    private MainActivity mActivity;
    private boolean mConfirming;
    private ServiceController<DownloadService> mService;
    private int mStartId;

    @Test
    public void start() throws Exception {
        MediaStoreStub media = Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(2000);
        print();
        // The app's public call that changes the QQ group, as the program that embeds it would make.
        String qq = System.getProperty("app.qq");
        if (qq != null) {
            System.out.println(">>> InstallApplication.putQQGroup(\"" + qq + "\")");
            InstallApplication.putQQGroup(qq);
            run(500);
            print();
        }
        String clicks = System.getProperty("app.click", "");
        for (String label : clicks.split(",")) {
            if (label.trim().isEmpty()) {
                continue;
            }
            if (mConfirming && (label.trim().equals("Confirm") || label.trim().equals("Cancel"))) {
                System.out.println(">>> click \"" + label.trim() + "\" on the system's install confirmation");
                mConfirming = false;
                PackageInstallerStub.answer(label.trim().equals("Confirm")
                        ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED);
                run(Long.getLong("app.wait", 15000));
                print();
                continue;
            }
            // "Extract#2" is the second view showing "Extract".
            String[] nth = label.trim().split("#");
            int n = nth.length > 1 ? Integer.parseInt(nth[1]) : 1;
            View v = find(top(), nth[0], new int[]{n});
            if (v == null) {
                v = find(mActivity.getWindow().getDecorView(), nth[0], new int[]{n});
            }
            System.out.println(">>> click \"" + label.trim() + "\"" + (v == null ? ": not on screen" : ""));
            // A tap on a text goes to the nearest clickable view that holds it.
            while (v != null && !v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            if (v != null) {
                v.performClick();
                run(Long.getLong("app.wait", 15000));
                print();
            }
        }
        media.shutdown();
    }

    private View top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i).getWindow().getDecorView();
            }
        }
        return mActivity.getWindow().getDecorView();
    }

    private View find(View v, String label, int[] left) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label) && --left[0] == 0) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label, left);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper, the started services and the app's threads for up to ms. */
    private void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            ShadowApplication app = Shadows.shadowOf(InstallApplication.mApp);
            Intent svc;
            // As Android does, a running service only gets onStartCommand, and one that stopped
            // itself is destroyed.
            if (mService != null && Shadows.shadowOf(mService.get()).isStoppedBySelf()) {
                mService.destroy();
                mService = null;
            }
            while ((svc = app.getNextStartedService()) != null) {
                if (mService == null) {
                    mService = Robolectric.buildService(DownloadService.class, svc).create();
                }
                mService.withIntent(svc).startCommand(0, ++mStartId);
            }
            Intent act;
            while ((act = app.getNextStartedActivity()) != null) {
                System.out.println(">>> activity started: " + act);
                mConfirming |= PackageInstallerStub.ACTION_CONFIRM_INSTALL.equals(act.getAction());
            }
            boolean busy = false;
            for (String key : new String[]{"apk", "xapk", "zip", "zip2"}) {
                DownloadService.Holder h = DownloadService.get(key);
                busy |= h != null && h.running;
            }
            // The app's install, extraction and download threads are plain new Thread(Runnable)s,
            // named Thread-N.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                busy |= t.getName().startsWith("Thread-") && t.isAlive();
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                break;
            }
            Thread.sleep(50);
        }
        for (Intent b : Shadows.shadowOf(InstallApplication.mApp).getBroadcastIntents()) {
            System.out.println(">>> broadcast: " + b);
        }
        Shadows.shadowOf(InstallApplication.mApp).clearBroadcastIntents();
    }

    private void print() {
        System.out.println("===== screen =====");
        dump(mActivity.getWindow().getDecorView(), "");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("----- dialog " + d.getClass().getSimpleName() + " -----");
                dump(d.getWindow().getDecorView(), "");
            }
        }
        NotificationManager nm = (NotificationManager)
                InstallApplication.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            System.out.println("----- notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (mConfirming) {
            System.out.println("----- system: install this app? Confirm / Cancel -----");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("----- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + (v.getId() == R.id.cards_root ? "  | " : ""));
            }
        }
    }
}
