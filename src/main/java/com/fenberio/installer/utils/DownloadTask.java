/*
 * One download attempt of one url into one Target, on its own thread. It resumes from the bytes the
 * target already holds with an HTTP Range request and starts over when the server ignores Range.
 * HTTP errors are reported as "HTTP <code>"; DownloadService decides about retries.
 */
package com.fenberio.installer.utils;

import com.fenberio.installer.InstallApplication;
import com.fenberio.installer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {

    /**
     * Called on the task's own download thread, not on the main thread.
     */
    public interface Callback {
        void onProgress(long downloaded, long total);

        void onPaused();

        void onDone();

        void onError(String message);

        void onRetrying(int attempt, int max, String message);
    }

    /** Where the bytes go: a file that is appended to on resume. */
    public static class Target {
        private final File mFile;

        public Target(File file) {
            mFile = file;
        }

        long length() {
            // A missing file counts as 0 bytes, so the download starts with no Range header.
            return mFile.exists() ? mFile.length() : 0;
        }

        OutputStream open(boolean append) throws IOException {
            // Appending resumes the file; otherwise the file is truncated and rewritten from the
            // start.
            return new FileOutputStream(mFile, append);
        }
    }

    /**
     * Written by pause on the caller's thread and read by the download thread, so it is volatile.
     */
    private volatile boolean mPaused;
    /**
     * Published so pause can disconnect the connection from another thread.
     */
    private volatile HttpURLConnection mConn;

    /**
     * Each call runs one attempt on a new thread. An IOException after pause is reported as
     * onPaused, and any other one as onError with its message or its toString.
     */
    public void start(final String url, final long knownSize, final Target target, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, knownSize, target, cb);
                } catch (IOException e) {
                    if (mPaused) {
                        cb.onPaused();
                    } else {
                        cb.onError(e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                }
            }
        }).start();
    }

    /** Stops the transfer; the attempt ends with onPaused. */
    public void pause() {
        // The flag is set before the disconnect, so the IOException the disconnect causes in the
        // reading thread is reported as a pause.
        mPaused = true;
        HttpURLConnection conn = mConn;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void download(String url, long knownSize, Target target, Callback cb) throws IOException {
        long have = target.length();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        mConn = conn;
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (have > 0) {
            // With 1048576 bytes already on disk, the header asks for "bytes=1048576-".
            conn.setRequestProperty("Range", "bytes=" + have + "-");
        }
        try {
            int code = conn.getResponseCode();
            // A complete file asks for the range just past its end.
            if (code == 416 && have > 0 && ("bytes */" + have).equals(conn.getHeaderField("Content-Range"))) {
                cb.onProgress(have, have);
                cb.onDone();
                return;
            }
            if (code >= 400) {
                cb.onError("HTTP " + code);
                return;
            }
            // Appends only on a 206 answer. A 200 means the server ignored Range, so the file
            // restarts from zero.
            boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? have : 0;
            long length = conn.getContentLengthLong();
            // With 4000 bytes on disk, a 206 and a Content-Length of 6000, the total is 10000. An
            // unknown length (-1) falls back to knownSize.
            long total = length >= 0 ? done + length : knownSize;
            OutputStream out;
            try {
                out = target.open(append);
            } catch (IOException e) {
                cb.onError(InstallApplication.langCtx.getString(R.string.err_create_download_file));
                return;
            }
            InputStream in = conn.getInputStream();
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                // mPaused is checked before each read, so a pause stops the loop after at most one
                // more 64 KB chunk.
                while (!mPaused && (n = in.read(buf)) != -1) {
                    try {
                        out.write(buf, 0, n);
                    } catch (IOException e) {
                        cb.onError(InstallApplication.langCtx.getString(R.string.err_write_download_file));
                        return;
                    }
                    done += n;
                    cb.onProgress(done, total);
                }
            } finally {
                out.close();
                in.close();
            }
            if (mPaused) {
                cb.onPaused();
            } else if (length >= 0 && done < total) {
                cb.onError("incomplete: " + done + "/" + total);
            } else {
                cb.onDone();
            }
        } finally {
            // The connection is disconnected on every path out, including the early returns above.
            conn.disconnect();
        }
    }
}
