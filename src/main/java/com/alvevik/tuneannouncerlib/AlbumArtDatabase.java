package com.alvevik.tuneannouncerlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

/**
 * Wraps the album art table. It must be opened before any query, insert or delete.
 */
public class AlbumArtDatabase {

    private DbHelper dbHelper;
    private final Context context;
    private SQLiteDatabase database;

    public AlbumArtDatabase(Context ctx) {
        this.context = ctx;
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public void open() {
        openDatabase(true);
    }

    /**
     * Commits any open transaction before closing, so writes made since open() are kept.
     */
    public void close() {
        if (database != null && database.isOpen())
        {
            // End a transaction if it's there
            if (database.inTransaction()) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
            database.close();
        }
        if (dbHelper != null)
            dbHelper.close();
    }

    /**
     * Opens the database, either writable inside a transaction or read only.
     * @param openForWriting
     */
    public void openDatabase(boolean openForWriting) {
        // Create db helper
        dbHelper = new DbHelper(context, "albumArt.db");

        // Writes are batched in one transaction that lasts until close(), so nothing is committed
        // before then.
        if (openForWriting) {
            // Get writable database
            database = dbHelper.getWritableDatabase();
            // Create transaction
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                database.beginTransactionNonExclusive();
            else
                database.beginTransaction();
        } else {
            database = dbHelper.getReadableDatabase();
        }
    }

    /**
     * Gets an art record for an album by either album_hash or album_hash_lfm, or null if not present.
     *
     * @param album_hash hash of the album
     * @return an entry for album artwork if present, null otherwise.
     */
    public AlbumArtRecord getRecord(int album_hash) {
        // Matches either hash. The orderBy "1 LIMIT 1" keeps only the first matching row.
        Cursor cursor = database.query("art",
                new String[]{"album_hash", "album_hash_lfm", "file_uri", "last_updated"}, "album_hash = ? OR album_hash_lfm = ?",
                new String[] {album_hash + "", album_hash + ""}, null, null, "1 LIMIT 1");
        try {
            // When no row matches, the method returns null.
            if (cursor.moveToNext())
                return new AlbumArtRecord(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getLong(3));
            else
                return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Inserts a new art record.
     *
     * @param album_hash         hash of the album
     * @param album_hash_lfm     corrected hash of the album, -1 if none
     * @param fileUri           where image can be read from
     */
    public void insertRecord(int album_hash, int album_hash_lfm, String fileUri) {
        ContentValues values = new ContentValues();
        values.put("album_hash", album_hash);
        values.put("last_updated", System.currentTimeMillis());
        // -1 means no corrected hash, and the column is left NULL. Reading a NULL with getInt
        // gives 0.
        if (album_hash_lfm != -1)
            values.put("album_hash_lfm", album_hash_lfm);
        if (fileUri != null)
            values.put("file_uri", fileUri);
        // Throws on failure. Nothing here stops duplicate album_hash rows.
        database.insertOrThrow("art", null, values);
    }

    /**
     * Deletes by album_hash only; rows found through album_hash_lfm stay.
     */
    public void deleteRecord(int album_hash) {
        database.delete("art", "album_hash = ? ", new String[]{album_hash + ""});
    }

    private static class DbHelper extends SQLiteOpenHelper {

        /**
         * Raising this runs onUpgrade, which drops every stored art row.
         */
        private static final int DATABASE_VERSION = 2;

        DbHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("TuneAnnouncer", "Creating database");
            db.execSQL("create table art ( _id integer primary key, "
                    + "album_hash integer not null, "
                    + " album_hash_lfm integer, "
                    + " file_uri text, "
                    + "last_updated integer not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("TuneAnnouncer", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS art");
            onCreate(db);
        }
    }
}
