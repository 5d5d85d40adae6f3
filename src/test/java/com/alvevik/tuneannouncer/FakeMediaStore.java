/*
 * Tests fill the two tables through track and album, and the app reads them back through query.
 * The table is chosen from the URI path, and a numeric last path segment replaces any selection
 * with a match on _id. The provider's write methods change nothing.
 */
package com.alvevik.tuneannouncer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's media store for the tests: tracks and albums in an in-memory database, answering
 * queries on MediaStore's audio and album addresses, with a trailing id where one is given.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory SQLite database, so every provider set up by a test
        // starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table media (_id integer primary key, artist text, title text, album text, album_id text)");
        db.execSQL("create table albums (_id integer primary key, album_art text)");
        return true;
    }

    void track(long id, String artist, String title, String album, long albumId) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("artist", artist);
        row.put("title", title);
        row.put("album", album);
        row.put("album_id", albumId);
        db.insert("media", null, row);
    }

    void album(long id, String art) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("album_art", art);
        db.insert("albums", null, row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Any path with an "albums" segment, e.g. audio/albums/5, reads the albums table; every
        // other path reads media.
        String table = uri.getPathSegments().contains("albums") ? "albums" : "media";
        String id = uri.getLastPathSegment();
        // A last segment that is not all digits, e.g. "media", leaves the caller's own selection
        // and arguments in place.
        if (id.matches("\\d+")) {
            selection = "_id = ?";
            args = new String[]{id};
        }
        return db.query(table, projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
