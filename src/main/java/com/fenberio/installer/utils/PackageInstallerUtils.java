/*
 * Installs a single APK, or every .apk entry inside a zip archive, through one PackageInstaller
 * session held by the shared instance ins. installPackage resets the earlier state, checks free
 * space, then creates and opens a session. On a background thread it streams each APK into the
 * session through writeEntry and commits with a PendingIntent from InstallerReceiver. If the
 * session can't be created or opened and the file is a plain .apk, the file goes to a system
 * package-installer activity instead. Failures reach onInstallFail with a numeric stage code and a
 * cause, which it forwards to MainActivity.
 */
package com.fenberio.installer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;

import com.fenberio.installer.InstallApplication;
import com.fenberio.installer.MainActivity;
import com.fenberio.installer.R;
import com.fenberio.installer.receiver.InstallerReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 封装 PackageInstaller.Session 写入流程；会话不可用时对单个 APK 回退到系统安装器。
 */
public class PackageInstallerUtils {
    /**
     * Every caller shares this instance and its session fields, and each installPackage call
     * resets them.
     */
    public static final PackageInstallerUtils ins = new PackageInstallerUtils();

    private PackageInstaller mPi;
    private PackageInstaller.Session mSession;
    private int mSessionId;
    /**
     * The session helpers and installViaSystem record this stage code and the cause below, and
     * installPackage reads them when choosing what to report.
     */
    private int mFailStage;
    private Throwable mFailCause;

    /**
     * Abandons any session created earlier (ids above zero) and clears all per-install state;
     * abandonment errors are ignored because the fields are cleared either way.
     */
    public void reset() {
        if (mPi != null && mSessionId > 0) {
            try {
                mPi.abandonSession(mSessionId);
            } catch (Exception ignored) {
            }
        }
        mSessionId = -1;
        mSession = null;
        mFailStage = 0;
        mFailCause = null;
    }

    private Context installContext() {
        Context c = InstallApplication.mApp;
        // On Android R and above, uses an attribution context tagged "installer"; if creating it
        // throws, the plain application context is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                c = c.createAttributionContext("installer");
            } catch (Exception ignored) {
            }
        }
        return c;
    }

    private boolean createSession(long sizeBytes) {
        mPi = installContext().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // A non-positive size leaves the session size unset instead of declaring zero.
        if (sizeBytes > 0) {
            params.setSize(sizeBytes);
        }
        try {
            mSessionId = mPi.createSession(params);
        } catch (Exception e) {
            mFailStage = -150;
            mFailCause = e;
            return false;
        }
        // A non-positive id fails without setting mFailStage, so installPackage reports its
        // default -150 code.
        if (mSessionId <= 0) {
            return false;
        }
        return true;
    }

    private boolean openSession() {
        try {
            mSession = mPi.openSession(mSessionId);
        } catch (Exception e) {
            mFailStage = -151;
            mFailCause = e;
            return false;
        }
        return mSession != null;
    }

    public void installPackage(final File pkgFile) {
        reset();
        // Space is checked before any session is created, so a low-space failure leaves no session
        // behind.
        if (!hasRoomFor(pkgFile.length())) {
            onInstallFail(-152, new Throwable(InstallApplication.langCtx.getString(R.string.toast_no_space)));
            return;
        }
        if (!createSession(pkgFile.length()) || !openSession()) {
            // Only names ending in .apk can use the system-activity fallback; zip files fall
            // through to the error report.
            if (isPlainApk(pkgFile) && installViaSystem(pkgFile)) {
                MainActivity.onSystemInstallStarted();
                return;
            }
            // Uses the recorded stage, or -150 when the failure left none, as with a non-positive
            // session id.
            int code = mFailStage == 0 ? -150 : mFailStage;
            Throwable cause = mFailCause != null ? mFailCause
                    : new Throwable(InstallApplication.langCtx.getString(R.string.err_install_failed));
            onInstallFail(code, cause);
            return;
        }
        // Copying and committing run off the calling thread, so results arrive later through the
        // PendingIntent or onInstallFail.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A plain APK is written as the single entry base.apk.
                    if (pkgFile.getName().toLowerCase().endsWith(".apk")) {
                        FileInputStream in = new FileInputStream(pkgFile);
                        try {
                            writeEntry("base.apk", in, pkgFile.length());
                        } finally {
                            in.close();
                        }
                    } else {
                        ZipFile zip = new ZipFile(pkgFile);
                        try {
                            Enumeration<? extends ZipEntry> en = zip.entries();
                            boolean wrote = false;
                            while (en.hasMoreElements()) {
                                ZipEntry ze = en.nextElement();
                                String name = ze.getName();
                                if (name == null || !name.toLowerCase().endsWith(".apk")) {
                                    continue;
                                }
                                // Directory parts are stripped, so splits/config.arm64_v8a.apk is
                                // written as config.arm64_v8a.apk.
                                int slash = name.lastIndexOf('/');
                                String base = slash >= 0 ? name.substring(slash + 1) : name;
                                // ze.getSize() is -1 when the zip records no size, and writeEntry
                                // then declares an unknown length.
                                writeEntry(base, zip.getInputStream(ze), ze.getSize());
                                wrote = true;
                            }
                            // Returns before commit, leaving the session open until the next reset
                            // abandons it.
                            if (!wrote) {
                                onInstallFail(-152, new Throwable(InstallApplication.langCtx
                                        .getString(R.string.err_no_apk_entry)));
                                return;
                            }
                        } finally {
                            zip.close();
                        }
                    }
                    // Commit runs only after every entry has been written and synced; the result
                    // goes to the PendingIntent from InstallerReceiver.getPendingIntent.
                    mSession.commit(InstallerReceiver.getPendingIntent(mSessionId));
                } catch (IOException e) {
                    // I/O errors are reported as -152 and anything else as -154.
                    onInstallFail(-152, e);
                } catch (Throwable t) {
                    onInstallFail(-154, t);
                }
            }
        }).start();
    }

    /**
     * Opens the file through a content URI from ApkFileProvider with read permission granted;
     * NEW_TASK is set because the activity starts from the application context. If starting fails,
     * it stores the exception in mFailCause and returns false.
     */
    private boolean installViaSystem(File file) {
        try {
            PackageManager pm = InstallApplication.mApp.getPackageManager();
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(ApkFileProvider.uriFor(file.getName()),
                    "application/vnd.android.package-archive");
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no system handler is found, the intent stays unpinned and Android resolves it
            // normally.
            String installer = findSystemInstaller(pm, view);
            if (installer != null) {
                view.setPackage(installer);
            }
            InstallApplication.mApp.startActivity(view);
            return true;
        } catch (Exception e) {
            mFailCause = e;
            return false;
        }
    }

    /**
     * Among the activities that handle the intent, returns the first system app whose package name
     * contains "installer", otherwise the first system app, otherwise null; any lookup error also
     * gives null.
     */
    private static String findSystemInstaller(PackageManager pm, Intent intent) {
        try {
            String fallback = null;
            for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                if (info.activityInfo == null || info.activityInfo.applicationInfo == null) {
                    continue;
                }
                if ((info.activityInfo.applicationInfo.flags
                        & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) {
                    continue;
                }
                String pkg = info.activityInfo.packageName;
                if (pkg.contains("installer")) {
                    return pkg;
                }
                if (fallback == null) {
                    fallback = pkg;
                }
            }
            return fallback;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** True when the public downloads directory resolves into an app-scoped Android/media or Android/data path. */
    public static boolean isVirtualHosted() {
        try {
            // Backslashes are turned into '/' before matching, and any exception gives false.
            String downloads = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath().replace('\\', '/');
            return downloads.contains("/Android/media/") || downloads.contains("/Android/data/");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isPlainApk(File f) {
        return f.getName().toLowerCase().endsWith(".apk");
    }


    /** Requires twice the package size plus 200 MB of usable internal storage. */
    private boolean hasRoomFor(long bytes) {
        // Unknown or empty sizes skip the check.
        if (bytes <= 0) {
            return true;
        }
        try {
            long free = InstallApplication.mApp.getFilesDir().getUsableSpace();
            // For example, a 100 MB package needs 100*2 + 200 = 400 MB free; a non-positive
            // free-space reading counts as enough, and so does any exception below.
            return free <= 0 || free >= bytes * 2 + (200L << 20);
        } catch (Exception ignored) {
            return true;
        }
    }

    private void writeEntry(String name, InputStream in, long size) throws IOException {
        // Opens the named entry at offset 0; -1 declares an unknown length.
        OutputStream out = mSession.openWrite(name, 0, size > 0 ? size : -1);
        byte[] buf = new byte[1024 * 1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // fsync forces the written bytes to storage before the stream closes and before commit.
        mSession.fsync(out);
        out.close();
    }

    public void onInstallFail(int code, Throwable cause) {
        // The message is the cause's getMessage, or toString when that is null; a null cause sends
        // a null message.
        MainActivity.onInstallFail(code,
                cause == null ? null : (cause.getMessage() == null ? cause.toString() : cause.getMessage()));
        if (cause != null) {
            cause.printStackTrace();
        }
    }

}
