/*
 * Stand-in for Android's MediaStore Downloads provider (authority "media"), which Robolectric lacks:
 * rows live in an in-memory SQLite table and each row's bytes in a file under the folder named by
 * the system property downloads.dir (default target/Downloads), at <relative_path>/<display_name>.
 */
package com.fenberio.installer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStub extends ContentProvider {
    private SQLiteDatabase mDb;

    public static File root() {
        return new File(System.getProperty("downloads.dir", "target/Downloads"));
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT)");
        return true;
    }

    private File file(Uri uri) throws FileNotFoundException {
        Cursor c = mDb.rawQuery("SELECT relative_path, _display_name FROM files WHERE _id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))});
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return new File(new File(root(), c.getString(0)), c.getString(1));
        } finally {
            c.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("files", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            file(uri).delete();
        } catch (FileNotFoundException e) {
            return 0;
        }
        return mDb.delete("files", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    /**
     * Gives one fixed type for every URI, unlike MediaStore, which reports the item's stored MIME
     * type.
     */
    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    /**
     * Ignores its values and changes no row, unlike MediaStore, which updates the matching rows,
     * such as clearing IS_PENDING.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
