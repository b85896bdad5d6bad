/*
 * Extracts a .zip, .7z or .rar archive, picked by file extension, into a folder under the public
 * Downloads directory and reports overall progress in uncompressed bytes. Output goes through a
 * Sink. On Android Q and later it is a MediaStore sink, which first deletes rows already under the
 * target folder. Below Q it is a plain file sink. Each format extractor first totals entry sizes,
 * then walks the entries in order. It sanitizes each path, creates directories or streams file
 * data, and checks for cancellation before every entry and every buffer. Any failure, including
 * CancelledException, makes the sink abort and is rethrown to the caller.
 */
package com.fenberio.installer.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ArchiveExtractor {

    /**
     * Callback polled during extraction; every method here treats a null callback as "no progress,
     * never cancelled".
     */
    public interface Progress {
        // current/total in bytes, both uncompressed
        void onProgress(long current, long total, String entryName);

        /**
         * Polled before each entry and after each buffer read, so cancellation takes effect within
         * at most one buffer of data.
         */
        boolean isCancelled();
    }

    /**
     * Thrown by checkCancel when the callback reports cancellation; it passes through extract like
     * any other failure, so the sink is aborted.
     */
    public static class CancelledException extends Exception {
    }

    // puts the archive content under a folder in public Downloads, named after the archive
    public static void extract(ContentResolver cr, File archive, Progress cb) throws Exception {
        // For example, "Game.ZIP" extracts into a folder named "Game".
        extract(cr, archive, baseName(archive.getName()), cb);
    }

    // extracts under the given folder name in public Downloads
    public static void extract(ContentResolver cr, File archive, String folderName, Progress cb)
            throws Exception {
        // The extension check is case-insensitive because it works on this lowercased copy; the
        // original name is still used in the error message.
        String name = archive.getName().toLowerCase(java.util.Locale.US);
        Sink sink;
        // From Q onward, public Downloads is written through MediaStore rows rather than raw file
        // paths. Creating MediaStoreSink already deletes existing rows in the target folder, even
        // before the format is known to be supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sink = new MediaStoreSink(cr, folderName);
        } else {
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folderName);
            sink = new FileSink(root);
        }
        try {
            if (name.endsWith(".zip")) {
                extractZip(sink, archive, cb);
            } else if (name.endsWith(".7z")) {
                extract7z(sink, archive, cb);
            } else if (name.endsWith(".rar")) {
                extractRar(sink, archive, cb);
            } else {
                throw new IOException("unsupported archive: " + archive.getName());
            }
        } catch (Exception e) {
            // Undoes partial output: MediaStoreSink deletes every row it inserted, while FileSink
            // leaves written files in place.
            sink.abort();
            throw e;
        }
    }

    public static String baseName(String archiveName) {
        // Strips one trailing .zip/.7z/.rar in any case. A name that is only the extension, like
        // ".rar", becomes empty and falls back to "extracted".
        String base = archiveName.replaceAll("(?i)\\.(zip|7z|rar)$", "");
        return base.isEmpty() ? "extracted" : base;
    }

    /**
     * Destination abstraction; relPath is always a sanitized, '/'-separated path relative to the
     * extraction folder.
     */
    private interface Sink {
        OutputStream open(String relPath) throws Exception;

        void mkdir(String relPath) throws Exception;

        void abort();
    }

    private static class MediaStoreSink implements Sink {
        /**
         * Every row inserted by open(); abort() deletes exactly these, and the set is never
         * emptied on success.
         */
        private final Set<Uri> pendings = new HashSet<>();
        private final ContentResolver cr;
        private final String base;

        MediaStoreSink(ContentResolver cr, String base) {
            this.cr = cr;
            this.base = base;
            // clears what is already under the output folder
            deleteExistingOutput();
        }

        // deletes the MediaStore rows already under the output folder
        private void deleteExistingOutput() {
            // Matches rows whose RELATIVE_PATH starts with DIRECTORY_DOWNLOADS/base/. The trailing
            // separator keeps a sibling folder such as "base2" from matching.
            String prefix = Environment.DIRECTORY_DOWNLOADS + File.separator + base + File.separator;
            // Escapes LIKE wildcards in the folder name: "my_app" becomes "my\_app". The appended
            // % then matches the folder and all its subfolders.
            String like = prefix.replace("%", "\\%").replace("_", "\\_") + "%";
            Cursor c = null;
            try {
                c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ? ESCAPE '\\'",
                        new String[]{like}, null);
                // Query, delete and cursor failures are all swallowed, so clearing old output is
                // best effort and never stops extraction.
                if (c == null) return;
                while (c.moveToNext()) {
                    Uri u = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            c.getLong(0));
                    try {
                        cr.delete(u, null, null);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.close();
            }
        }

        @Override
        public OutputStream open(String relPath) throws Exception {
            // Splits the path at the last '/'. For "dir/sub/f.bin", parent is "dir/sub/" and
            // fileName is "f.bin". A path without a slash gets an empty parent.
            int slash = relPath.lastIndexOf('/');
            String parent = slash >= 0 ? relPath.substring(0, slash + 1) : "";
            String fileName = slash >= 0 ? relPath.substring(slash + 1) : relPath;
            // The relative path keeps a trailing separator, e.g.
            // DIRECTORY_DOWNLOADS/base/dir/sub/, so the nested folders come from this value alone.
            String relDir = Environment.DIRECTORY_DOWNLOADS + File.separator + base
                    + File.separator + parent;

            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, relDir);
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new IOException("MediaStore insert failed: " + relPath);
            // Recorded before the stream is opened, so a row whose stream fails to open is still
            // deleted by abort().
            pendings.add(uri);
            OutputStream os = cr.openOutputStream(uri);
            if (os == null) throw new IOException("openOutputStream failed: " + relPath);
            return os;
        }

        @Override
        public void mkdir(String relPath) {
            // MediaStore folders are implied by the relative path, nothing to create here
        }

        @Override
        public void abort() {
            // Each delete is tried on its own, so one failing row does not stop the rest from
            // being removed.
            for (Uri u : pendings) {
                try {
                    cr.delete(u, null, null);
                } catch (Exception ignored) {
                }
            }
            pendings.clear();
        }
    }

    private static class FileSink implements Sink {
        private final File root;

        FileSink(File root) {
            this.root = root;
        }

        @Override
        public OutputStream open(String relPath) throws Exception {
            File f = new File(root, relPath);
            File parent = f.getParentFile();
            // Creates missing parent folders on demand, since zip archives do not always contain
            // explicit directory entries.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("mkdirs failed: " + parent);
            }
            return new FileOutputStream(f);
        }

        @Override
        public void mkdir(String relPath) {
            File f = new File(root, relPath);
            // The mkdirs result is not checked; a failure surfaces later when open() on a file
            // inside it fails.
            if (!f.exists()) f.mkdirs();
        }

        @Override
        public void abort() {
        }
    }

    private static void extractZip(Sink sink, File archive, Progress cb) throws Exception {
        ZipFile zf = null;
        try {
            zf = new ZipFile(archive);
            // one pass to get the total bytes and entry count for progress
            long total = 0;
            int count = 0;
            List<ZipArchiveEntry> entries = new ArrayList<>();
            for (Enumeration<ZipArchiveEntry> en = zf.getEntries(); en.hasMoreElements(); ) {
                ZipArchiveEntry e = en.nextElement();
                entries.add(e);
                if (!e.isDirectory()) {
                    // Unknown sizes (negative) count as zero, so the reported current can exceed
                    // total when sizes are missing.
                    total += Math.max(0, e.getSize());
                    count++;
                }
            }
            long done = 0;
            int idx = 0;
            for (ZipArchiveEntry e : entries) {
                checkCancel(cb);
                // Entries whose sanitized name is null, such as ones with ".." segments, are
                // skipped and do not advance idx.
                String name = sanitize(decodeEntryName(e));
                if (name == null) continue;
                if (e.isDirectory()) {
                    sink.mkdir(name);
                    continue;
                }
                idx++;
                // Label like "3/10  docs/a.txt"; idx counts only files actually written, so it can
                // end below count when entries are skipped.
                String label = count > 0 ? (idx + "/" + count + "  " + name) : name;
                InputStream in = zf.getInputStream(e);
                // copyStream closes both streams, and its return value moves done forward so the
                // next entry's progress continues from the overall total.
                done += copyStream(in, sink.open(name), Math.max(0, e.getSize()),
                        done, total, label, cb);
            }
            // Final report with current equal to total and an empty name marks completion, even if
            // earlier reports fell short of total.
            report(cb, total, total, "");
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static String decodeEntryName(ZipArchiveEntry e) {
        try {
            // Raw bytes are decoded here because archives without the UTF-8 flag may store names
            // in a legacy encoding.
            byte[] raw = e.getRawName();
            if (raw != null && raw.length > 0) {
                String s = new String(raw, StandardCharsets.UTF_8);
                // U+FFFD appears only when some byte sequence was invalid UTF-8, which is the
                // signal to try GBK instead.
                if (s.indexOf('\uFFFD') < 0) return s;
                // fall back to GBK when the name is not valid UTF-8
                return new String(raw, "GBK");
            }
        } catch (Exception ignored) {
        }
        // Reached when raw bytes are absent or decoding throws; falls back to the library's own
        // decoding of the name.
        return e.getName();
    }

    private static void extract7z(Sink sink, File archive, Progress cb) throws Exception {
        // first pass for the total size
        long total = 0;
        // A separate SevenZFile is opened just to sum sizes, since entries are read sequentially
        // and this pass consumes them. Anti-items, which mark deletions, hold no data and are
        // excluded.
        SevenZFile probe = new SevenZFile(archive);
        try {
            SevenZArchiveEntry pe;
            while ((pe = probe.getNextEntry()) != null) {
                if (!pe.isDirectory() && !pe.isAntiItem()) total += Math.max(0, pe.getSize());
            }
        } finally {
            try {
                probe.close();
            } catch (Exception ignored) {
            }
        }

        SevenZFile sz = new SevenZFile(archive);
        try {
            long done = 0;
            SevenZArchiveEntry e;
            // 1 MiB buffer reused across all entries of this archive.
            byte[] buf = new byte[1 << 20];
            while ((e = sz.getNextEntry()) != null) {
                checkCancel(cb);
                if (e.isAntiItem()) continue;
                String name = sanitize(e.getName());
                if (name == null) continue;
                if (e.isDirectory()) {
                    sink.mkdir(name);
                    continue;
                }
                OutputStream os = sink.open(name);
                try {
                    long copied = 0;
                    int n;
                    // sz.read reads from the entry most recently returned by getNextEntry, so each
                    // file's data must be fully read before advancing.
                    while ((n = sz.read(buf)) > 0) {
                        checkCancel(cb);
                        os.write(buf, 0, n);
                        copied += n;
                        report(cb, done + copied, total, name);
                    }
                    // Only the bytes actually read are added, so done stays accurate even when the
                    // header size was unknown.
                    done += copied;
                } finally {
                    try {
                        os.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            report(cb, total, total, "");
        } finally {
            try {
                sz.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void extractRar(Sink sink, File archive, Progress cb) throws Exception {
        Archive a = null;
        try {
            a = new Archive(archive);
            List<FileHeader> headers = a.getFileHeaders();
            long total = 0;
            for (FileHeader h : headers) {
                // Unlike zip and 7z, rar headers are already a list, so one iteration sizes the
                // total and a second extracts.
                if (!h.isDirectory()) total += Math.max(0, h.getFullUnpackSize());
            }
            long done = 0;
            for (FileHeader h : headers) {
                checkCancel(cb);
                String name = sanitize(h.getFileNameString());
                if (name == null) continue;
                if (h.isDirectory()) {
                    sink.mkdir(name);
                    continue;
                }
                InputStream in = a.getInputStream(h);
                OutputStream os;
                try {
                    os = sink.open(name);
                } catch (Exception e) {
                    in.close();
                    throw e;
                }
                done += copyStream(in, os, Math.max(0, h.getFullUnpackSize()),
                        done, total, name, cb);
            }
            report(cb, total, total, "");
        } finally {
            if (a != null) {
                try {
                    a.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // copies one entry and returns the bytes written, progress is overall, not per file
    private static long copyStream(InputStream in, OutputStream out, long size, long baseDone,
                                   long total, String name, Progress cb) throws Exception {
        // Guards against null streams from the archive reader or the sink before any bytes are
        // read.
        if (in == null || out == null) throw new IOException("stream open failed: " + name);
        long copied = 0;
        try {
            byte[] buf = new byte[1 << 20];
            int n;
            // Progress is reported after every buffer as baseDone plus bytes copied so far. For
            // example, baseDone 5 MB plus a 1 MB read reports 6 MB of total.
            while ((n = in.read(buf)) > 0) {
                checkCancel(cb);
                out.write(buf, 0, n);
                copied += n;
                report(cb, baseDone + copied, total, name);
            }
        } finally {
            // Both streams are closed even when cancellation or an I/O error interrupts the loop,
            // so the sink's output handle is released before abort runs.
            try {
                in.close();
            } catch (Exception ignored) {
            }
            try {
                out.close();
            } catch (Exception ignored) {
            }
        }
        return copied;
    }

    private static void report(Progress cb, long current, long total, String entryName) {
        if (cb != null) cb.onProgress(current, total, entryName);
    }

    private static void checkCancel(Progress cb) throws CancelledException {
        if (cb != null && cb.isCancelled()) throw new CancelledException();
    }

    // normalizes the entry path: keeps folders, drops leading slashes and refuses ../ traversal
    private static String sanitize(String entryName) {
        // Backslashes become '/' so Windows-style paths split the same way.
        if (entryName == null) return null;
        String n = entryName.replace('\\', '/');
        while (n.startsWith("/")) n = n.substring(1);
        String[] parts = n.split("/");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // Empty and "." segments are dropped: "./x//y/" becomes "x/y".
            if (p.isEmpty() || ".".equals(p)) continue;
            if ("..".equals(p)) return null; // path traversal, skip the entry
            if (sb.length() > 0) sb.append('/');
            sb.append(p);
        }
        // A name reduced to nothing, like "/" or ".", yields null and the caller skips the entry.
        return sb.length() == 0 ? null : sb.toString();
    }
}
