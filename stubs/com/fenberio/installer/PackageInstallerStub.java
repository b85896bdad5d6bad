/*
 * Stand-in for the device's package installer, used by the start (StartApp) as a Robolectric
 * shadow of PackageInstaller.Session. Robolectric's own session answers a commit with a broadcast
 * that carries no status; a device answers an app without install privilege with
 * STATUS_PENDING_USER_ACTION and the system's confirmation intent, and installs once the user
 * confirms. This stand-in does the same: it counts the bytes written per entry, refuses a commit
 * with nothing written (STATUS_FAILURE_INVALID), and answer(status) plays the user's choice on the
 * confirmation screen. It installs nothing.
 */
package com.fenberio.installer;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(PackageInstaller.Session.class)
public class PackageInstallerStub extends ShadowPackageInstaller.ShadowSession {
    public static final String ACTION_CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";
    private static IntentSender sPending;

    private final Map<String, long[]> mEntries = new LinkedHashMap<String, long[]>();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) throws IOException {
        final long[] written = new long[1];
        mEntries.put(name, written);
        return new FilterOutputStream(super.openWrite(name, offset, length)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                written[0] += len;
            }

            @Override
            public void write(int b) throws IOException {
                written[0]++;
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        long total = 0;
        for (long[] written : mEntries.values()) {
            total += written[0];
        }
        System.out.println(">>> installer: commit " + mEntries.keySet() + ", " + total + " bytes");
        if (total == 0) {
            send(statusReceiver, PackageInstaller.STATUS_FAILURE_INVALID, null);
            return;
        }
        sPending = statusReceiver;
        send(statusReceiver, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent(ACTION_CONFIRM_INSTALL));
    }

    /** The user's answer on the confirmation screen: STATUS_SUCCESS or STATUS_FAILURE_ABORTED. */
    public static void answer(int status) {
        if (sPending != null) {
            send(sPending, status, null);
            sPending = null;
        }
    }

    private static void send(IntentSender receiver, int status, Intent confirm) {
        Intent fill = new Intent();
        fill.putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirm != null) {
            fill.putExtra(Intent.EXTRA_INTENT, confirm);
        }
        try {
            receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, fill, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new RuntimeException(e);
        }
    }
}
