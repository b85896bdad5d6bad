/*
 * Read-only content provider for the downloaded packages, so that the system package installer can
 * open a plain APK by a content URI (the fallback of PackageInstallerUtils).
 */
package com.fenberio.installer.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ApkFileProvider extends ContentProvider {
    /**
     * uriFor builds every URI with this authority; Android routes such URIs to this provider only
     * when the authority matches the one it is declared under.
     */
    private static final String AUTHORITY = "com.fenberio.installer.apk";

    /** The folder the download cards write into. */
    public static File dir(Context context) {
        // Lies under the app's private files dir, so other apps can read these files only through
        // openFile.
        return new File(context.getFilesDir(), "downloads");
    }

    public static Uri uriFor(String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Keeps only the final name part of the URI's last segment, so "a/b.apk" opens b.apk in
        // dir(). The file is opened read-only whatever mode is asked for.
        File file = new File(dir(getContext()), new File(uri.getLastPathSegment()).getName());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported with the APK MIME type.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only file reads are served: query and insert return null, and delete and update return
        // 0.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
