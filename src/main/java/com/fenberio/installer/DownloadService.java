/*
 * Keeps one state record per download key in a static map that outlives any activity, and runs a
 * foreground service that holds a wake lock and shows a notification while any record is running.
 * A download goes from start to begin on a new thread. begin gets a fresh target from the record's
 * factory and starts a DownloadTask with a callback from wrap. That callback updates the record,
 * forwards each event to the record's listeners, and on a retryable error waits with backoff on
 * another thread before calling begin again. Each update reaches the live service through
 * sInstance. When nothing is running, a delayed teardown stops the service.
 */
package com.fenberio.installer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.fenberio.installer.utils.DownloadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 下载的唯一权威。DownloadTask 只管把一个 url 下到一个文件，真正的任务状态（每个下载项一条）存在这里——
 * 页面在不在、Activity 死没死都无所谓，下载照跑，只要进程还在。
 *
 * <p>状态按 key 分条存进 {@link #HOLDERS}。页面进入时由 {@link #get} 查到的就是当下的状态。
 * 前台 Service 只负责保活和通知栏；监听器被捕获为快照后在锁外派发，避免 UI 回调反向重入造成死锁。
 */
public class DownloadService extends Service {

    /**
     * Values of Holder.state and of the kind passed to dispatch; a kind of STATE_RUNNING matches
     * no branch in dispatch, so listeners learn of running progress only through onProgress.
     */
    public static final int STATE_RUNNING = 0;
    public static final int STATE_PAUSED  = 1;
    public static final int STATE_DONE    = 2;
    public static final int STATE_ERROR   = 3;

    private static final String CHANNEL_ID = "download";
    /**
     * startForeground and notify both use this id, so each throttled update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIF_ID = 1001;
    /** 出错后自动重试的最大次数 */
    private static final int MAX_RETRY = 100;
    /**
     * Cap on the backoff delay; because the shift is capped at 4, 2000 << 4 = 32000 ms, so the
     * fifth and later consecutive retries all wait 30000 ms.
     */
    private static final long RETRY_MAX_DELAY_MS = 30_000L;
    /** 所有任务结束后延迟回收，避免完成/错误瞬间来回抖动 */
    private static final long TEARDOWN_DELAY_MS = 1200L;

    /**
     * Set in onCreate and cleared in onDestroy; updateNotification treats null as "no service" and
     * skips notification and wake-lock work.
     */
    private static DownloadService sInstance;
    /** key -> 状态 Holder。页面靠 key 来问"这条下到哪儿了"。 */
    private static final Map<String, Holder> HOLDERS = new LinkedHashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock mWakeLock;
    /**
     * Time of the last posted notify, used by refreshState's 800 ms throttle.
     */
    private long mLastNotifTime;
    /**
     * Keeps at most one teardown queued on mHandler; run clears it first so a later refreshState
     * can queue another.
     */
    private volatile boolean mTeardownPosted;
    private final Runnable mTeardownRunnable = new Runnable() {
        @Override
        public void run() {
            mTeardownPosted = false;
            if (sInstance == null) {
                return;
            }
            // A download may have started during the delay, so this re-checks before tearing down;
            // refreshState then takes the running branch again.
            if (firstRunning() != null) {
                refreshState();
                return;
            }
            releaseWakeLock();
            // Removes the foreground notification, but the service is stopped only if the allIdle
            // check still finds nothing running.
            stopForeground(true);
            if (allIdle()) {
                stopSelf();
            }
        }
    };

    /** 一条下载项的全部状态——它对页面的含义，就是"它的下载现在到哪儿了"。 */
    public static class Holder {
        /**
         * The listeners list is guarded by locking on the list itself, which each dispatch method
         * does before copying it. The volatile fields are written from download and retry threads
         * and read by pages and the notification.
         */
        public final List<DownloadTask.Callback> listeners = new ArrayList<>();
        public String url;
        public long knownSize;
        public String key;
        public String label;
        public TargetFactory factory;
        public volatile long downloaded;
        public volatile long total;
        /**
         * Starts as PAUSED so that the first start call passes the not-RUNNING and not-DONE test
         * and launches a download.
         */
        public volatile int state = STATE_PAUSED;
        /**
         * True from begin until pause, completion or a final error; it stays true during a backoff
         * wait, so the notification keeps counting the item.
         */
        public volatile boolean running;
        public volatile int retries;
        public volatile String error;
        public volatile long lastErrorAt;
        /**
         * The current attempt; null before begin and during a backoff wait, which routes pause to
         * its no-task branch.
         */
        public DownloadTask task;
        /**
         * Set by pause and reset and cleared only by start; begin and the retry thread both check
         * it before starting another attempt.
         */
        public volatile boolean pauseRequested;
        /**
         * Counts the threads start has spawned; a retry thread stops when a later start has run,
         * so a pause and resume during its wait leaves one download.
         */
        public volatile int starts;
    }

    /** 新开一次尝试时用它重新取目标。 */
    public interface TargetFactory { DownloadTask.Target create() throws Exception; }

    @Override
    protected void attachBaseContext(Context base) {
        // isPmChannel dereferences mApp, so the null check avoids a NullPointerException if the
        // application has not set it yet.
        if (InstallApplication.mApp != null && InstallApplication.isPmChannel()) {
            // 通知栏文案用英文，但不改进程默认语言。
            base = InstallApplication.wrapEnglish(base);
        }
        super.attachBaseContext(base);
    }

    // ──────── 任务执行控制 ────────

    /** 按 key 取它的状态 Holder——只读不改，返回 null 即无记录。 */
    public static synchronized Holder get(String key) {
        // Returns the live Holder rather than a copy, so a caller sees later updates made by the
        // download threads.
        return HOLDERS.get(key);
    }

    /** 不存在则建一条 Holder，更新下载参数；未在运行且未完成时另起线程开始下载。 */
    public static synchronized Holder start(Context ctx, String key, String url, long knownSize, String label,
                                            TargetFactory factory) {
        Holder h = HOLDERS.get(key);
        if (h == null) {
            h = new Holder();
            h.key = key;
            HOLDERS.put(key, h);
        }
        // These are overwritten even while a download is running; the running attempt keeps its
        // old url and target, and the new values apply on the next begin (a retry or a resume).
        h.url = url;
        h.knownSize = knownSize;
        h.label = label;
        h.factory = factory;
        // The service is started on every call, even when no new download begins, so
        // onStartCommand runs again and re-posts the foreground notification.
        launch(ctx);
        if (!h.running) {
            // A DONE record is never restarted; only reset removes it so that the next start
            // creates a fresh Holder. Examples: PAUSED or ERROR restart with retries 0, RUNNING is
            // left alone.
            if (h.state != STATE_RUNNING && h.state != STATE_DONE) {
                final Holder pending = h;
                // state becomes RUNNING under the class lock before the thread exists, because
                // running stays false until begin runs; a second start in that gap sees RUNNING
                // and does not spawn a second thread.
                h.state = STATE_RUNNING;
                h.retries = 0;
                h.pauseRequested = false;
                h.starts++;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        begin(pending);
                    }
                }).start();
            }
        }
        return h;
    }

    public static synchronized void pause(String key) {
        Holder h = HOLDERS.get(key);
        if (h == null) {
            return;
        }
        // The flag is set first so that a pending begin or a waiting retry thread also stops even
        // when no task exists yet.
        h.pauseRequested = true;
        if (h.task != null) {
            // The task reports back through wrap's onPaused, which sets state and notifies
            // listeners; pause itself does not change state here.
            h.task.pause();
        } else if (h.running) {
            // begin 还没建 task 就暂停了：这里直接收尾。
            h.running = false;
            h.state = STATE_PAUSED;
            dispatch(h, null, STATE_PAUSED);
            updateNotification();
        }
    }

    /**
     * Removing the record makes get return null and lets the next start build a fresh Holder. A
     * waiting retry thread sees the record is no longer in the map and stops. Events from a task
     * already running still update the detached record and its listeners.
     */
    public static synchronized void reset(String key) {
        Holder h = HOLDERS.remove(key);
        if (h != null) {
            h.pauseRequested = true;
            if (h.task != null) {
                h.task.pause();
            }
        }
    }

    /** 确保前台 Service 在运行。 */
    private static void launch(Context ctx) {
        // On Android O and later, startForegroundService requires a prompt startForeground call,
        // which onStartCommand makes.
        Intent svc = new Intent(ctx, DownloadService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(svc);
        } else {
            ctx.startService(svc);
        }
    }

    /**
     * Runs on a worker thread, from start or from a retry thread, without holding the class lock.
     */
    private static void begin(Holder h) {
        // start→begin 的跨线程间隙里用户可能已点暂停——此时不能再建 task。
        if (h.pauseRequested) {
            h.running = false;
            h.state = STATE_PAUSED;
            dispatch(h, null, STATE_PAUSED);
            updateNotification();
            return;
        }
        // running is set before the factory call, so the notification and firstRunning count this
        // item even while its target is being created.
        h.running = true;
        DownloadTask task = h.task = new DownloadTask();

        // 每次尝试都由工厂重新取目标。
        DownloadTask.Target target;
        // The factory is asked again on every attempt, retries included; if it throws, the item
        // ends in STATE_ERROR with no retry and the retry count is left unchanged.
        try {
            target = h.factory.create();
        } catch (Exception e) {
            h.running = false;
            h.state = STATE_ERROR;
            h.error = e.getMessage();
            dispatch(h, null, STATE_ERROR);
            updateNotification();
            return;
        }
        task.start(h.url, h.knownSize, target, wrap(h));
    }

    /**
     * Adapts one attempt's DownloadTask events into Holder updates, listener events and
     * notification refreshes. Each attempt gets its own wrapper, all bound to the same Holder.
     */
    private static DownloadTask.Callback wrap(final Holder h) {
        return new DownloadTask.Callback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // 距上次出错超过 60 秒仍有进度，视为网络恢复，重置退避序号。
                if (h.retries > 0 && System.currentTimeMillis() - h.lastErrorAt > 60_000) {
                    h.retries = 0;
                }
                // The totals are stored before dispatching, so a page that calls get from inside a
                // listener already sees the new numbers.
                h.downloaded = downloaded;
                h.total = total;
                dispatch(h, null, STATE_RUNNING);
                dispatchProgress(h, downloaded, total);
                updateNotification();
            }

            @Override public void onPaused() {
                h.running = false;
                h.state = STATE_PAUSED;
                dispatch(h, null, STATE_PAUSED);
                updateNotification();
            }

            @Override public void onDone() {
                h.running = false;
                h.state = STATE_DONE;
                dispatch(h, null, STATE_DONE);
                updateNotification();
            }

            @Override
            public void onError(String message) {
                // 4xx 客户端错误直接终止，不重试。
                boolean fatal = message != null && message.startsWith("HTTP 4");
                h.retries++;
                if (fatal || h.retries > MAX_RETRY) {
                    h.running = false;
                    h.state = STATE_ERROR;
                    h.error = message;
                    dispatch(h, message, STATE_ERROR);
                    updateNotification();
                } else {
                    // On a retry, running stays true and state stays RUNNING, so the item still
                    // counts as active during the wait. Clearing task makes a pause in the gap
                    // finish the record directly.
                    h.error = message;
                    h.task = null;
                    h.lastErrorAt = System.currentTimeMillis();
                    updateNotification();
                    dispatchRetrying(h, h.retries, MAX_RETRY, message);
                    // 指数退避：2s, 4s, ... 上限 30s；避免弱网时高频重试耗尽资源。
                    final long delay = Math.min(2000L << Math.min(h.retries - 1, 4), RETRY_MAX_DELAY_MS);
                    final int starts = h.starts;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException ignored) { }
                            // The check takes the same class lock that pause, reset and start hold,
                            // so a pause, reset or resume made before this point cancels the retry;
                            // begin runs after the lock is released.
                            synchronized (DownloadService.class) {
                                if (h.pauseRequested || HOLDERS.get(h.key) != h || h.starts != starts) {
                                    return;
                                }
                            }
                            begin(h);
                        }
                    }).start();
                }
            }

            // Retry notices reach listeners only through dispatchRetrying in onError, so the
            // task's own retry event is ignored here.
            @Override
            public void onRetrying(int attempt, int max, String message) {
            }
        };
    }

    /** 把本地状态事件（完成/错误/暂停）分发给所有监听器。先拷快照再锁外回调，避免重入死锁。 */
    private static void dispatch(Holder h, String message, int kind) {
        // Exceptions from a listener are swallowed, so one failing listener neither skips the
        // others nor reaches the download thread.
        List<DownloadTask.Callback> snapshot;
        synchronized (h.listeners) {
            snapshot = new ArrayList<DownloadTask.Callback>(h.listeners);
        }
        for (DownloadTask.Callback l : snapshot) {
            try {
                if (kind == STATE_PAUSED) {
                    l.onPaused();
                } else if (kind == STATE_DONE) {
                    l.onDone();
                } else if (kind == STATE_ERROR) {
                    l.onError(message);
                }
            } catch (Exception ignored) { }
        }
    }

    /** 派发进度事件。 */
    private static void dispatchProgress(Holder h, long downloaded, long total) {
        List<DownloadTask.Callback> snapshot;
        synchronized (h.listeners) {
            snapshot = new ArrayList<DownloadTask.Callback>(h.listeners);
        }
        for (DownloadTask.Callback l : snapshot) {
            try {
                l.onProgress(downloaded, total);
            } catch (Exception ignored) { }
        }
    }

    /** 派发重试事件。 */
    private static void dispatchRetrying(Holder h, int attempt, int max, String message) {
        List<DownloadTask.Callback> snapshot;
        synchronized (h.listeners) {
            snapshot = new ArrayList<DownloadTask.Callback>(h.listeners);
        }
        for (DownloadTask.Callback l : snapshot) {
            try {
                l.onRetrying(attempt, max, message);
            } catch (Exception ignored) { }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // The channel must exist before buildNotification uses CHANNEL_ID on Android O and later;
        // low importance keeps progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.notify_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mgr != null) {
                mgr.createNotificationChannel(ch);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, so each start call re-posts the foreground notification
        // without the 800 ms throttle. START_NOT_STICKY means the system does not recreate the
        // service after killing it.
        startForeground(NOTIF_ID, buildNotification());
        refreshState();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Drops any queued teardown so it cannot run against a destroyed instance.
        mHandler.removeCallbacks(mTeardownRunnable);
        releaseWakeLock();
        sInstance = null;
        super.onDestroy();
    }

    // ──────── 通知栏 ────────

    private static synchronized void updateNotification() {
        // Called from download and retry threads; the notification work then runs on the calling
        // thread.
        DownloadService svc = sInstance;
        if (svc == null) {
            return;
        }
        svc.refreshState();
    }

    private void refreshState() {
        if (firstRunning() != null) {
            acquireWakeLock();
            // 限频刷新，避免 onProgress 高频回调导致通知栏抖动。
            long now = System.currentTimeMillis();
            // Example: with the last notify at 1000 ms, a progress event at 1500 ms is skipped and
            // one at 1800 ms is posted. While nothing is running, nothing is posted, and the last
            // notification stays until teardown removes it.
            if (now - mLastNotifTime >= 800) {
                mLastNotifTime = now;
                NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (mgr != null) {
                    mgr.notify(NOTIF_ID, buildNotification());
                }
            }
        } else {
            releaseWakeLock();
            if (!mTeardownPosted) {
                mTeardownPosted = true;
                mHandler.postDelayed(mTeardownRunnable, TEARDOWN_DELAY_MS);
            }
        }
    }

    /**
     * Holds the map's own monitor while iterating and returns the first running record in
     * insertion order.
     */
    private static Holder firstRunning() {
        synchronized (HOLDERS) {
            for (Holder h : HOLDERS.values()) {
                if (h.running) {
                    return h;
                }
            }
        }
        return null;
    }

    private static boolean allIdle() {
        synchronized (HOLDERS) {
            for (Holder h : HOLDERS.values()) {
                if (h.running) {
                    return false;
                }
            }
            return true;
        }
    }

    private Notification buildNotification() {
        // 汇总所有活跃任务：0 条 → 固定文案；1 条 → 名字+进度；多条 → 合计数。
        Holder single = null;
        int active = 0;
        synchronized (HOLDERS) {
            for (Holder h : HOLDERS.values()) {
                if (!h.running) {
                    continue;
                }
                active++;
                if (single == null) {
                    single = h;
                }
            }
        }
        String title;
        int progress = -1;
        if (active <= 0) {
            title = getString(R.string.text_download);
        } else if (active == 1) {
            title = getString(R.string.notify_downloading_single, single.label);
            if (single.total > 0) {
                // The product is computed in long, so large byte counts do not overflow: 50 MB of
                // 200 MB gives 25. A total of 0 means the size is unknown, so no bar and no sizes
                // are shown.
                progress = (int) (single.downloaded * 100 / single.total);
                title = title + " " + formatSize(single.downloaded) + "/" + formatSize(single.total);
            }
        } else {
            title = getString(R.string.notify_downloading_multi, active);
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is added only from Android M, the first level that defines it.
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(
                        this, 0,
                        new Intent(this, MainActivity.class),
                        pendingFlags));

        // A progress bar appears only for a single active item with a known total, and only on
        // Android N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && progress >= 0) {
            builder.setProgress(100, progress, false);
        }

        return builder.build();
    }

    /**
     * The lock is created once and acquired without a timeout. The isHeld check stops acquires
     * from stacking, so one release in releaseWakeLock frees it.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dl:service");
            }
        }
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Locale.US keeps the decimal point a dot; examples: 524288 gives "0.5M", 1.5 × 1024³ gives
     * "1.5G", 0 or negative gives "0M".
     */
    static String formatSize(long bytes) {
        if (bytes <= 0) {
            return "0M";
        }
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fG", bytes / 1024f / 1024f / 1024f);
        }
        return String.format(Locale.US, "%.1fM", bytes / 1024f / 1024f);
    }
}
