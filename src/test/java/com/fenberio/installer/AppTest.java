/*
 * Tests of the installer's jobs through the real application and MainActivity under Robolectric,
 * with downloads served by a local HTTP server on a free port.
 */
package com.fenberio.installer;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.TextView;

import com.fenberio.installer.dialog.DlgVirtualInstall;
import com.fenberio.installer.utils.DownloadTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private HttpServer mServer;
    private final byte[] mBody = new byte[300 * 1024];
    private final List<String> mRanges = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < mBody.length; i++) {
            mBody[i] = (byte) (i * 31);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                if (!ex.getRequestURI().getPath().endsWith(".apk")) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                String range = ex.getRequestHeaders().getFirst("Range");
                mRanges.add(String.valueOf(range));
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (range != null) {
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (mBody.length - 1) + "/" + mBody.length);
                }
                ex.sendResponseHeaders(range == null ? 200 : 206, mBody.length - from);
                OutputStream out = ex.getResponseBody();
                out.write(mBody, from, mBody.length - from);
                out.close();
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
    }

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

    private DownloadService.Holder download(String key, String name, final File file) throws Exception {
        DownloadService.start(InstallApplication.mApp, key, url(name), 0, key, new DownloadService.TargetFactory() {
            @Override
            public DownloadTask.Target create() {
                return new DownloadTask.Target(file);
            }
        });
        return DownloadService.get(key);
    }

    @Test
    public void screenShowsConfiguredGameAndCards() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView name = (TextView) activity.findViewById(R.id.activity_installer_layout_game_name);
        assertEquals(InstallApplication.mApp.mConfigBean.gameName, name.getText().toString());
        // APK, XAPK, ZIP, ZIP2 and one netdisk card from the sample init.json
        assertEquals(5, ((android.view.ViewGroup) activity.findViewById(R.id.cards_root)).getChildCount());
    }

    @Test
    public void downloadCompletesWithTheServedBytes() throws Exception {
        File file = new File(InstallApplication.mApp.getCacheDir(), "full.apk");
        download("full", "full.apk", file);
        await("full", DownloadService.STATE_DONE);
        assertArrayEquals(mBody, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pausedDownloadResumesWithRange() throws Exception {
        File file = new File(InstallApplication.mApp.getCacheDir(), "part.apk");
        Files.write(file.toPath(), Arrays.copyOf(mBody, 1000));
        download("part", "part.apk", file);
        await("part", DownloadService.STATE_DONE);
        assertEquals("bytes=1000-", mRanges.get(0));
        assertArrayEquals(mBody, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void notFoundEndsInErrorWithoutRetry() throws Exception {
        download("missing", "missing.bin", new File(InstallApplication.mApp.getCacheDir(), "missing.bin"));
        DownloadService.Holder h = await("missing", DownloadService.STATE_ERROR);
        assertEquals("HTTP 404", h.error);
        assertEquals(1, h.retries);
    }

    @Test
    public void virtualDialogSureButtonCopiesThePath() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DlgVirtualInstall dlg = new DlgVirtualInstall(activity, "/sdcard/game.apk");
        dlg.show();
        dlg.findViewById(R.id.dlg_two_btn_sure).performClick();
        android.content.ClipboardManager cm = (android.content.ClipboardManager)
                activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("/sdcard/game.apk", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(!dlg.isShowing());
    }

    @Test
    public void installBroadcastReachesTheScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent intent = new Intent("com.fenberio.installer.INSTALL_CALLBACK").setPackage(activity.getPackageName());
        intent.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE);
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        String toast = ShadowToast.getTextOfLatestToast();
        assertNotNull(toast);
        assertTrue(toast, toast.contains(activity.getString(R.string.err_install_storage)));
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
