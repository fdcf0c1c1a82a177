/*
 * Backs a content provider with a fresh in-memory SQLite table of images, so album screens have
 * pictures to query under Robolectric. onCreate must run before any query or insert, because both
 * use the database it makes. Query and insert both go to that one table, whatever the Uri, and
 * delete and update change nothing.
 */
package com.eldania.ishop.found;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's picture store under Robolectric (authority "media"): one table of images with the
 * MediaStore columns the album screens read. Register with Robolectric.setupContentProvider.
 */
public class MediaImages extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path keeps the database in memory only, so each registration starts with no
        // pictures.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table images (_id integer primary key, _data text, bucket_id text,"
                + " bucket_display_name text, width integer, height integer, date_modified integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("images", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
