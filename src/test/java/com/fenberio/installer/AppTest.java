/*
 * Tests of the installer's jobs through the real application and MainActivity under Robolectric,
 * with downloads served by a local HTTP server on a free port and extracted files written through
 * stubs' MediaStoreStub into a temporary folder.
 */
package com.fenberio.installer;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenberio.installer.dialog.DlgChannelNeed;
import com.fenberio.installer.dialog.DlgInstalling;
import com.fenberio.installer.dialog.DlgVirtualInstall;
import com.fenberio.installer.utils.ApkFileProvider;
import com.fenberio.installer.utils.DlgManagerHelper;
import com.fenberio.installer.utils.DownloadTask;
import com.fenberio.installer.utils.PackageInstallerUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so each test gets a fresh application, activities come from
 * Robolectric.setupActivity, and main-thread work runs only when a test idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private HttpServer mServer;
    /**
     * Served for every path ending in .apk; setUp fills byte i with i * 31 cut to a byte, so the
     * data varies along the body, e.g. byte 9 holds 279 - 256 = 23.
     */
    private final byte[] mBody = new byte[300 * 1024];
    /**
     * Range header of each request that got past the 503 and 404 checks, in arrival order, with
     * the text "null" for a request that sent none.
     */
    private final List<String> mRanges = new ArrayList<>();
    /** Served files other than the .apk body, by path. */
    private final Map<String, byte[]> mFiles = new HashMap<>();
    /** Requests still to be answered with 503 before files are served. */
    private volatile int mFailures;
    /**
     * Stands for the Downloads root through the downloads.dir property; JUnit deletes it after
     * each test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < mBody.length; i++) {
            mBody[i] = (byte) (i * 31);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                // The 503 answer comes before the path lookup and the Range record, so failed
                // attempts never appear in mRanges; length -1 sends headers with no body.
                if (mFailures > 0) {
                    mFailures--;
                    ex.sendResponseHeaders(503, -1);
                    ex.close();
                    return;
                }
                // Any .apk path gets the same body whatever its name, so tests can use distinct
                // names and keys; other paths come from mFiles or get 404.
                byte[] body = path.endsWith(".apk") ? mBody : mFiles.get(path);
                if (body == null) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                String range = ex.getRequestHeaders().getFirst("Range");
                mRanges.add(String.valueOf(range));
                // Keeps only the digits of the header, which reads an open-ended range as its
                // start: "bytes=1000-" gives from = 1000.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (range != null) {
                    // For that example the header reads "bytes 1000-307199/307200" and the
                    // remaining 306200 bytes go out with status 206; without a Range the whole
                    // body goes out with 200.
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                }
                ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                OutputStream out = ex.getResponseBody();
                out.write(body, from, body.length - from);
                out.close();
            }
        });
        mServer.start();
        // Only the four card keys are reset; the tests that call download or start directly use
        // keys of their own.
        for (String key : new String[]{"apk", "xapk", "zip", "zip2"}) {
            DownloadService.reset(key);
        }
        // MediaStoreStub.root() reads this property, so files written through the "media" provider
        // land under the temporary folder, e.g. Download/data/ok.txt.
        System.setProperty("downloads.dir", mTmp.getRoot().getPath());
        // Registers the stub under the authority "media" so content URIs of that authority reach
        // it during the test.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper before each check so posted
     * main-thread work has run; a null holder counts as not yet, and it fails after about five
     * seconds plus idle time.
     */
    private DownloadService.Holder await(String key, int state) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DownloadService.Holder h = DownloadService.get(key);
            if (h != null && h.state == state) {
                return h;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no state " + state + " for " + key);
    }

    /** Waits until the item's failed attempt has let go of its task and the retry wait began. */
    private static void awaitRetryWait(DownloadService.Holder h) throws Exception {
        // Unlike await it never idles the main looper; it only watches the holder's lastErrorAt
        // field for about five seconds.
        for (int i = 0; i < 500 && h.lastErrorAt == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue("no retry wait for " + h.key, h.lastErrorAt != 0);
    }

    private DownloadService.Holder download(String key, String name, final File file) throws Exception {
        // Passes the key again as the fifth argument and a factory that wraps the same file on
        // every call; the holder is read back by key after start returns.
        DownloadService.start(InstallApplication.mApp, key, url(name), 0, key, new DownloadService.TargetFactory() {
            @Override
            public DownloadTask.Target create() {
                return new DownloadTask.Target(file);
            }
        });
        return DownloadService.get(key);
    }

    private String str(int id, Object... args) {
        return InstallApplication.langCtx.getString(id, args);
    }

    /**
     * Cards sit in cards_root in config order; the tests use 0 for APK, 1 for XAPK, 2 for ZIP and
     * 4 for the netdisk card.
     */
    private static View card(MainActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.cards_root)).getChildAt(index);
    }

    /**
     * Reads the first item of the primary clip, so it throws if nothing has been copied yet.
     */
    private static String clip() {
        ClipboardManager cm = (ClipboardManager) InstallApplication.mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** A zip of name, text pairs. */
    private static byte[] zip(String... entries) throws Exception {
        // Entries come in name, text pairs, so an odd count throws on the missing text; the stream
        // is closed before toByteArray so the archive's central directory is written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return bytes.toByteArray();
    }

    /** Serves the archive as the ZIP card's data.zip, downloads it and taps Extract; returns the card's final status. */
    private String extractServed(byte[] archive) throws Exception {
        // Resets the zip item and deletes any earlier data.zip so a second call in one test starts
        // over with the new archive; the URL is set before the activity is created.
        DownloadService.reset("zip");
        new File(ApkFileProvider.dir(InstallApplication.mApp), "data.zip").delete();
        mFiles.put("/data.zip", archive);
        InstallApplication.mApp.mConfigBean.zipUrl = url("data.zip");
        View card = card(Robolectric.setupActivity(MainActivity.class), 2);
        card.findViewById(R.id.zip_main).performClick();
        await("zip", DownloadService.STATE_DONE);
        card.findViewById(R.id.zip_extract).performClick();
        TextView status = card.findViewById(R.id.zip_dir);
        // Waits up to 500 rounds for either the done or the failed text and returns whichever
        // appears, leaving the caller to assert which.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = status.getText().toString();
            if (text.equals(str(R.string.text_extract_done, "data")) || text.equals(str(R.string.text_extract_failed))) {
                return text;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("extraction did not end: " + status.getText());
    }

    private static void awaitToast(String part) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && toast.contains(part)) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no toast with " + part + ", last: " + ShadowToast.getTextOfLatestToast());
    }

    /** The device can't create an install session. */
    @Implements(PackageInstaller.class)
    public static class NoSessionInstaller extends ShadowPackageInstaller {
        @Implementation
        @Override
        protected int createSession(PackageInstaller.SessionParams params) throws IOException {
            throw new IOException("no session");
        }
    }

    @Test
    public void screenShowsConfiguredGameAndCards() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView name = activity.findViewById(R.id.activity_installer_layout_game_name);
        assertEquals(InstallApplication.mApp.mConfigBean.gameName, name.getText().toString());
        // APK, XAPK, ZIP, ZIP2 and one netdisk card from the sample init.json
        assertEquals(5, ((android.view.ViewGroup) activity.findViewById(R.id.cards_root)).getChildCount());
    }

    @Test
    public void downloadCompletesWithTheServedBytes() throws Exception {
        // Starts with no file, so the result must be the full 307200 served bytes.
        File file = new File(InstallApplication.mApp.getCacheDir(), "full.apk");
        download("full", "full.apk", file);
        await("full", DownloadService.STATE_DONE);
        assertArrayEquals(mBody, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pausedDownloadResumesWithRange() throws Exception {
        File file = new File(InstallApplication.mApp.getCacheDir(), "part.apk");
        // The first 1000 bytes are already on disk, so the expected first request asks for
        // "bytes=1000-" and only the rest is appended.
        Files.write(file.toPath(), Arrays.copyOf(mBody, 1000));
        download("part", "part.apk", file);
        await("part", DownloadService.STATE_DONE);
        assertEquals("bytes=1000-", mRanges.get(0));
        assertArrayEquals(mBody, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void notFoundEndsInErrorWithoutRetry() throws Exception {
        // .bin paths are not in mFiles, so the server answers 404; the item must stop after one
        // attempt with the error "HTTP 404".
        download("missing", "missing.bin", new File(InstallApplication.mApp.getCacheDir(), "missing.bin"));
        DownloadService.Holder h = await("missing", DownloadService.STATE_ERROR);
        assertEquals("HTTP 404", h.error);
        assertEquals(1, h.retries);
    }

    @Test
    public void resumeDuringARetryWaitRunsOneDownload() throws Exception {
        // The first request fails with 503, so the item enters its retry wait; the test pauses and
        // restarts it during that wait.
        mFailures = 1;
        final File file = new File(InstallApplication.mApp.getCacheDir(), "flaky.apk");
        final int[] creates = new int[1];
        DownloadService.TargetFactory factory = new DownloadService.TargetFactory() {
            @Override
            public DownloadTask.Target create() {
                creates[0]++;
                return new DownloadTask.Target(file);
            }
        };
        DownloadService.Holder h = DownloadService.start(InstallApplication.mApp, "flaky", url("flaky.apk"), 0, "flaky", factory);
        awaitRetryWait(h);
        DownloadService.pause("flaky");
        DownloadService.start(InstallApplication.mApp, "flaky", url("flaky.apk"), 0, "flaky", factory);
        await("flaky", DownloadService.STATE_DONE);
        // past the 2 s backoff of the first failure
        Thread.sleep(2500);
        // One create for the failed attempt and one for the restart: the retry due from before the
        // pause must not add a third.
        assertEquals(2, creates[0]);
        assertEquals(DownloadService.STATE_DONE, h.state);
        assertArrayEquals(mBody, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void serviceStopsWhenTheTargetFailsOnARetry() throws Exception {
        // One 503 forces a retry; the factory creates the file on its first call and throws
        // "target gone" on any later call, so the retry's target fails.
        mFailures = 1;
        final File file = new File(InstallApplication.mApp.getCacheDir(), "gone.apk");
        file.delete();
        DownloadService.Holder h = DownloadService.start(InstallApplication.mApp, "gone", url("gone.apk"), 0, "gone", new DownloadService.TargetFactory() {
            @Override
            public DownloadTask.Target create() throws IOException {
                if (file.exists()) {
                    throw new IOException("target gone");
                }
                file.createNewFile();
                return new DownloadTask.Target(file);
            }
        });
        awaitRetryWait(h);
        // the service comes up while the item waits to retry
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("target gone", await("gone", DownloadService.STATE_ERROR).error);
        // Advances the main looper clock by two seconds so delayed main-thread work runs; after it
        // the service must have stopped itself and released its wake lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();
    }

    @Test
    public void installBroadcastReachesTheScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // setPackage limits the broadcast to receivers in this app's package; the status chosen is
        // a storage failure.
        Intent intent = new Intent("com.fenberio.installer.INSTALL_CALLBACK").setPackage(activity.getPackageName());
        intent.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE);
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        String toast = ShadowToast.getTextOfLatestToast();
        assertNotNull(toast);
        assertTrue(toast, toast.contains(activity.getString(R.string.err_install_storage)));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedQQGroupRebindsTheLineAndCopy() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The stored group must replace the one from init.json both on the current screen, after
        // idling, and on a new activity after readConfig runs again.
        InstallApplication.putQQGroup("987654");
        shadowOf(Looper.getMainLooper()).idle();
        TextView copy = activity.findViewById(R.id.copy_btn);
        assertTrue(copy.getText().toString(), copy.getText().toString().contains("987654"));
        copy.performClick();
        assertEquals("987654", clip());
        // after a restart init.json's qq is read again, but the stored group wins
        InstallApplication.mApp.readConfig();
        copy = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.copy_btn);
        assertTrue(copy.getText().toString(), copy.getText().toString().contains("987654"));
    }

    @Test
    public void zipCardDownloadsAndExtractsIntoDownloads() throws Exception {
        // The nested entry must come out with its folder, under Download/data below the
        // downloads.dir root.
        assertEquals(str(R.string.text_extract_done, "data"), extractServed(zip("a.txt", "A", "sub/b.txt", "B")));
        assertEquals("B", new String(Files.readAllBytes(new File(mTmp.getRoot(), "Download/data/sub/b.txt").toPath()), "UTF-8"));
    }

    @Test
    public void extractionSkipsTraversalAndReportsBrokenArchives() throws Exception {
        // The "../evil.txt" entry must not land one level above Download/data, while ok.txt in the
        // same archive is still written and the run still counts as done.
        assertEquals(str(R.string.text_extract_done, "data"), extractServed(zip("../evil.txt", "x", "ok.txt", "y")));
        assertTrue(new File(mTmp.getRoot(), "Download/data/ok.txt").exists());
        assertFalse(new File(mTmp.getRoot(), "Download/evil.txt").exists());
        // Bytes that are not a zip must give the failed text instead of done.
        assertEquals(str(R.string.text_extract_failed), extractServed("not an archive".getBytes("UTF-8")));
    }

    @Test
    public void netdiskOpenViewsItsUrl() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        card(activity, 4).findViewById(R.id.netdisk_open).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(InstallApplication.mApp.mConfigBean.netdiskUrl, intent.getDataString());
    }

    @Test
    public void channelAppCheckAsksOnlyWhenMissing() {
        // The first activity is created while detectPkg is not installed, so it must show not
        // installed and open DlgChannelNeed.
        String pkg = InstallApplication.mApp.mConfigBean.detectPkg;
        String name = str(R.string.channel_cc_name);
        MainActivity missing = Robolectric.setupActivity(MainActivity.class);
        assertEquals(str(R.string.detect_not_installed, name),
                ((TextView) missing.findViewById(R.id.tv_channel_detect)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DlgChannelNeed);
        // Clears the latest dialog so the assertNull below sees only dialogs from the second
        // activity.
        ShadowDialog.reset();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(InstallApplication.mApp.getPackageManager()).installPackage(info);
        MainActivity installed = Robolectric.setupActivity(MainActivity.class);
        assertEquals(str(R.string.detect_installed, name),
                ((TextView) installed.findViewById(R.id.tv_channel_detect)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void virtualEnvironmentShowsThePathAndInstallsNothing() throws Exception {
        // Points the external public storage directory at a folder whose path ends in
        // Android/data/host/files under the temporary folder; with it the test expects the
        // virtual-install dialog and no install session.
        ShadowEnvironment.setExternalStoragePublicDirectory(mTmp.newFolder("Android", "data", "host", "files").toPath());
        InstallApplication.mApp.mConfigBean.apkUrl = url("game.apk");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView main = card(activity, 0).findViewById(R.id.card_main);
        // The first click starts the APK download and the second, once it is done, must open
        // DlgVirtualInstall showing the apk's absolute path.
        main.performClick();
        await("apk", DownloadService.STATE_DONE);
        main.performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof DlgVirtualInstall);
        String path = new File(ApkFileProvider.dir(activity), "game.apk").getAbsolutePath();
        assertEquals(path, ((TextView) dlg.findViewById(R.id.dlg_virtual_path)).getText().toString());
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        dlg.findViewById(R.id.dlg_two_btn_sure).performClick();
        assertEquals(path, clip());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void pmChannelShowsEnglishAndItsColour() throws Exception {
        InstallApplication.mApp.mConfigBean.channelType = "2";
        // applyChannelStyle is private, so it is reached through reflection after channelType is
        // set to "2".
        Method style = InstallApplication.class.getDeclaredMethod("applyChannelStyle");
        style.setAccessible(true);
        style.invoke(InstallApplication.mApp);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Under the zh-rCN locale the name and button text must still be English for this channel.
        assertEquals("Sample Game", ((TextView) activity.findViewById(R.id.activity_installer_layout_game_name)).getText().toString());
        TextView download = card(activity, 0).findViewById(R.id.card_main);
        assertEquals("Download", download.getText().toString());
        // getCurrent() takes the drawable for the button's current state; the cast fails if that
        // is not a GradientDrawable, and the expected fill is opaque 0xFF3B82F6.
        GradientDrawable bg = (GradientDrawable) download.getBackground().getCurrent();
        assertEquals(0xFF3B82F6, bg.getColor().getDefaultColor());
    }

    @Test
    @Config(shadows = NoSessionInstaller.class)
    public void withoutASessionApkGoesToTheSystemInstallerAndXapkFails() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        File dir = ApkFileProvider.dir(activity);
        dir.mkdirs();
        File apk = new File(dir, "game.apk");
        Files.write(apk.toPath(), mBody);
        // With no session possible, the plain APK must fall back to the system installer: a toast,
        // then an ACTION_VIEW whose content URI reads back the same 307200 bytes.
        PackageInstallerUtils.ins.installPackage(apk);
        awaitToast(str(R.string.toast_system_install));
        Intent view = shadowOf(InstallApplication.mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        InputStream in = activity.getContentResolver().openInputStream(view.getData());
        assertArrayEquals(mBody, in.readAllBytes());
        in.close();
        File xapk = new File(dir, "game.xapk");
        Files.write(xapk.toPath(), zip("base.apk", "x"));
        // The XAPK gets no such fallback and must report the session error instead.
        PackageInstallerUtils.ins.installPackage(xapk);
        awaitToast(str(R.string.err_stage_create_session));
    }

    @Test
    public void xapkWithoutApkEntryReportsIt() throws Exception {
        mFiles.put("/empty.xapk", zip("manifest.json", "{}"));
        InstallApplication.mApp.mConfigBean.xapkUrl = url("empty.xapk");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView main = card(activity, 1).findViewById(R.id.card_main);
        main.performClick();
        await("xapk", DownloadService.STATE_DONE);
        main.performClick();
        awaitToast(str(R.string.err_no_apk_entry));
        // the failure closes DlgInstalling only; the channel dialog stays tracked
        assertNull(DlgManagerHelper.getIns().getDialog(activity, DlgInstalling.class));
        assertNotNull(DlgManagerHelper.getIns().getDialog(activity, DlgChannelNeed.class));
    }
}
