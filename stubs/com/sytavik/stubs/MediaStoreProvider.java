package com.sytavik.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's media provider (authority "media"), with the calls that
 * Files_sytaVik_PlugIn makes: insert a row, open it for writing, query by RELATIVE_PATH, delete by
 * row URI. Each row's bytes are kept in a file of the app's cache folder.
 */
public class MediaStoreProvider extends ContentProvider {
    public static class Row { public long id; public String displayName, mimeType, relativePath; public File file; }

    public final List<Row> rows = new ArrayList<>();
    private long nextId = 1;

    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** The bytes of the row with this display name in this relative path, or null. */
    public byte[] bytes(String relativePath, String displayName) throws IOException {
        for (Row r : rows) {
            if (r.relativePath.equals(relativePath) && r.displayName.equals(displayName)) return Files.readAllBytes(r.file.toPath());
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Row r : rows) {
            // Any non-null selection other than RELATIVE_PATH=? yields no rows, and sortOrder is
            // ignored, whereas MediaStore accepts general SQL selections and sort orders.
            if (selection != null && !(selection.equals(MediaStore.MediaColumns.RELATIVE_PATH + "=?") && r.relativePath.equals(selectionArgs[0]))) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? (Object) r.id
                        : projection[i].equals(MediaStore.MediaColumns.DISPLAY_NAME) ? r.displayName
                        : projection[i].equals(MediaStore.MediaColumns.RELATIVE_PATH) ? r.relativePath : r.mimeType;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Row r = new Row();
        r.id = nextId++;
        r.displayName = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        r.mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        r.relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        r.file = new File(getContext().getCacheDir(), "media-" + r.id);
        rows.add(r);
        return ContentUris.withAppendedId(uri, r.id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        // The selection is ignored and the row's cache file is left on disk.
        return rows.removeIf(r -> r.id == id) ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        for (Row r : rows) {
            if (r.id == id) return ParcelFileDescriptor.open(r.file, ParcelFileDescriptor.parseMode(mode));
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, whereas MediaStore returns the item's MIME type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, whereas MediaStore applies the values to the matching
        // rows.
        return 0;
    }
}
