/* Stand-in for the system's download manager (android.app.DownloadManager), as a Robolectric shadow (see stubs/README.md). */
package shadows;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's DownloadManager, with query rows that have every column the library reads
 * (its own cursor lacks the local file name and isAfterLast). The local file name stays null
 * until the destination file exists.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadManager extends org.robolectric.shadows.ShadowDownloadManager {
  @Implementation
  @Override
  protected Cursor query(DownloadManager.Query query) {
    Cursor requests = super.query(query);
    // Unlike Android's DownloadManager, these rows lack columns such as COLUMN_MEDIA_TYPE and
    // COLUMN_LAST_MODIFIED_TIMESTAMP, so a lookup of them finds no index.
    MatrixCursor rows =
        new MatrixCursor(
            new String[] {
              DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
              DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_URI,
              DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_TITLE,
              DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
              DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI
            });
    int idIndex = requests.getColumnIndex(DownloadManager.COLUMN_ID);
    for (boolean more = requests.moveToFirst(); more; more = requests.moveToNext()) {
      long id = requests.getLong(idIndex);
      DownloadManager.Request request = getRequest(id);
      if (request != null) {
        ShadowRequest r = shadowOf(request);
        // As on a device, the local file name is known only once the system has created the file.
        File local = new File(r.getDestination().getPath());
        // The reason is always 0 here, while Android's DownloadManager gives a pause or error code
        // for paused or failed downloads.
        rows.addRow(
            new Object[] {
              id, r.getStatus(), 0, r.getUri().toString(), local.exists() ? local.getPath() : null,
              r.getTitle(), r.getDescription(), r.getTotalSize(), r.getBytesSoFar(),
              r.getDestination().toString()
            });
      }
    }
    requests.close();
    return rows;
  }
}
