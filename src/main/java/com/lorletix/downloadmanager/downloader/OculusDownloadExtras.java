/*
 * Stores and reads the key/value extras of downloads as rows of the helper's extras table, one row
 * per key for each download id. setExtras rewrites a download's rows in a single transaction, and
 * getExtras builds an Extras from whatever rows exist.
 */
package com.lorletix.downloadmanager.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorletix.downloadmanager.downloader.database.OculusSQLHelper;
import com.lorletix.downloadmanager.extras.Extras;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the Extras of each download id in the library's database.
 */
public class OculusDownloadExtras {

    private static final String WHERE_DOWNLOAD_ID = OculusSQLHelper.COLUMN_DOWNLOAD_ID + " = ?";

    private final OculusSQLHelper mSQLHelper;

    public OculusDownloadExtras(OculusSQLHelper sqlHelper) {
        mSQLHelper = sqlHelper;
    }

    /**
     * Replaces all extras stored for the download id with the given ones.
     */
    public void setExtras(long downloadId, Extras extras) {
        SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        // The delete and the inserts commit together; if an insert throws,
        // setTransactionSuccessful is never reached, the transaction rolls back and the old extras
        // remain.
        db.beginTransaction();
        try {
            db.delete(OculusSQLHelper.TABLE_EXTRAS, WHERE_DOWNLOAD_ID,
                    new String[] {Long.toString(downloadId)});
            for (Map.Entry<String, String> entry : extras.getData().entrySet()) {
                ContentValues values = new ContentValues();
                values.put(OculusSQLHelper.COLUMN_DOWNLOAD_ID, downloadId);
                values.put(OculusSQLHelper.COLUMN_KEY, entry.getKey());
                values.put(OculusSQLHelper.COLUMN_VALUE, entry.getValue());
                // A null value breaks the table's NOT NULL constraint, so the insert throws and
                // nothing is changed.
                db.insertOrThrow(OculusSQLHelper.TABLE_EXTRAS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Never null: a download id with nothing stored gives empty Extras.
     */
    public Extras getExtras(long downloadId) {
        Map<String, String> data = new HashMap<>();
        Cursor cursor = mSQLHelper.getReadableDatabase().query(OculusSQLHelper.TABLE_EXTRAS,
                new String[] {OculusSQLHelper.COLUMN_KEY, OculusSQLHelper.COLUMN_VALUE},
                WHERE_DOWNLOAD_ID, new String[] {Long.toString(downloadId)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Indexes 0 and 1 follow the order of the projection: key, then value.
                data.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return new Extras(data);
    }
}
