/*
 * Replacement for the favorites provider of the previous launcher (the Google launcher, another
 * program): a content provider under the authority com.google.android.launcher.settings serving
 * content://com.google.android.launcher.settings/favorites from its own SQLite table, with the
 * columns ShortcutMigrator reads. A device holding that launcher registers it with the permissions
 * com.google.android.launcher.permission.READ_SETTINGS and WRITE_SETTINGS.
 */
package com.google.android.launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class FavoritesProvider extends ContentProvider {

    public static final String AUTHORITY = "com.google.android.launcher.settings";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites");
    public static final String READ_PERMISSION = "com.google.android.launcher.permission.READ_SETTINGS";
    public static final String WRITE_PERMISSION = "com.google.android.launcher.permission.WRITE_SETTINGS";

    private static final int FAVORITES = 1;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(AUTHORITY, "favorites", FAVORITES);
        // SQLiteDatabase.create(null) opens an in-memory database, so these favorites last only as
        // long as the provider's process, unlike a launcher's own favorites, which are kept in a
        // database file on the device.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT,"
                + " container INTEGER, screen INTEGER, cellX INTEGER, cellY INTEGER, itemType INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return matcher.match(uri) == FAVORITES
                ? db.query("favorites", projection, selection, selectionArgs, null, null, sortOrder) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != FAVORITES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ContentUris.withAppendedId(CONTENT_URI, db.insertOrThrow("favorites", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return matcher.match(uri) == FAVORITES ? db.update("favorites", values, selection, selectionArgs) : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return matcher.match(uri) == FAVORITES ? db.delete("favorites", selection, selectionArgs) : 0;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/favorite";
    }
}
