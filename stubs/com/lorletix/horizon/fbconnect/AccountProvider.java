/* Stand-in for Horizon's FB connect account provider (see stubs/README.md). */
package com.lorletix.horizon.fbconnect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Serves content://com.lorletix.horizon.fbconnect/account: a query answers the accesstoken column
 * with the token it holds (no row while it holds none); an update sets the token from the
 * accesstoken value and notifies the URI's observers.
 */
public class AccountProvider extends ContentProvider {
  public static final Uri ACCOUNT_URI = Uri.parse("content://com.lorletix.horizon.fbconnect/account");
  public static final String COLUMN_ACCESS_TOKEN = "accesstoken";

  private volatile String accessToken;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    if (!ACCOUNT_URI.equals(uri)) {
      return null;
    }
    MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_ACCESS_TOKEN});
    String token = accessToken;
    if (token != null) {
      cursor.addRow(new Object[] {token});
    }
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    if (!ACCOUNT_URI.equals(uri)) {
      return 0;
    }
    accessToken = values.getAsString(COLUMN_ACCESS_TOKEN);
    getContext().getContentResolver().notifyChange(uri, null);
    return 1;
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
  public String getType(Uri uri) {
    return null;
  }
}
