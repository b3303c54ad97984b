/*
 * Creates and opens the SQLite database that holds download extras, a single table keyed by
 * download id and extra key.
 */
package com.lorletix.downloadmanager.downloader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the download library: one row per extra of a download.
 */
public class OculusSQLHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "oculus_downloads.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_EXTRAS = "download_extras";
    public static final String COLUMN_DOWNLOAD_ID = "download_id";
    public static final String COLUMN_KEY = "extra_key";
    public static final String COLUMN_VALUE = "extra_value";

    public OculusSQLHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one value per key for each download, and the NOT NULL
        // columns reject null keys or values.
        db.execSQL("CREATE TABLE " + TABLE_EXTRAS + " ("
                + COLUMN_DOWNLOAD_ID + " INTEGER NOT NULL, "
                + COLUMN_KEY + " TEXT NOT NULL, "
                + COLUMN_VALUE + " TEXT NOT NULL, "
                + "PRIMARY KEY (" + COLUMN_DOWNLOAD_ID + ", " + COLUMN_KEY + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored extra and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXTRAS);
        onCreate(db);
    }
}
