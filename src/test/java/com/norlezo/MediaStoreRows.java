/*
 * Keeps media rows in one in-memory SQLite table and answers the media authority's content URIs
 * from it. A test calls install, then add for each file; query filters that single table by
 * media_type to serve the images, video and files URIs, and openFile opens the file a row's _data
 * points at. The returned row URIs end in the row id, which query and openFile both match on.
 */
package com.norlezo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Plays the device's media store for tests: one table of files, served for the files, images and
 * video URIs of the external volume, and no thumbnails; adding a row notifies its URI and the files
 * URI as the media scanner does.
 */
public class MediaStoreRows extends ContentProvider {
  /**
   * Opened in onCreate with no path, so it is in memory and lives only as long as this provider
   * instance.
   */
  private SQLiteDatabase db;

  public static MediaStoreRows install() {
    // setupContentProvider creates the provider, calls onCreate and registers it for the
    // authority, so the app's content resolver queries reach this table.
    return Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    // Column names follow MediaStore's; media_type holds 1 for images and 3 for video, the values
    // query filters on.
    db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
        + " mime_type TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
        + " datetaken INTEGER, duration INTEGER, width INTEGER, height INTEGER, orientation INTEGER,"
        + " bucket_id TEXT, bucket_display_name TEXT)");
    return true;
  }

  /** Adds a row for the file, added at the given second, and notifies the images or video URI. */
  public Uri add(File file, String mime, long durationMs, long now) {
    // Any MIME type not starting with video, even a non-image one, is stored as an image.
    boolean video = mime.startsWith("video");
    ContentValues row = new ContentValues();
    row.put("_data", file.getAbsolutePath());
    row.put("_display_name", file.getName());
    row.put("title", file.getName());
    row.put("mime_type", mime);
    row.put("media_type", video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
    row.put("_size", file.length());
    row.put("date_added", now);
    row.put("date_modified", now);
    // datetaken is in milliseconds while the other date columns are in seconds, so now = 1000
    // stores 1000 and 1000000.
    row.put("datetaken", now * 1000);
    row.put("duration", durationMs);
    // Files in one folder share a bucket_id, the hash of the folder's path as a decimal string.
    row.put("bucket_id", String.valueOf(file.getParentFile().getAbsolutePath().hashCode()));
    row.put("bucket_display_name", file.getParentFile().getName());
    long id = db.insert("files", null, row);
    Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
    // Both the type URI and the files URI are notified, so observers of either one hear of the new
    // row.
    RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
    // For example, the fifth video row comes back as the video URI plus /5.
    return Uri.withAppendedPath(uri, String.valueOf(id));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String path = uri.getPath();
    if (path.contains("/thumbnails")) {
      // no thumbnails made yet, as on a new phone
      return new android.database.MatrixCursor(projection);
    }
    // The files URI uses the always-true clause 1, so it lists images and video alike.
    String where = path.contains("/images/") ? "media_type=1" : path.contains("/video/") ? "media_type=3" : "1";
    // A numeric last segment selects one row; its id goes first among the bound arguments because
    // _id=? comes before the caller's selection in the where text.
    if (android.text.TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
      where += " AND _id=?";
      String[] args = selectionArgs == null ? new String[0] : selectionArgs;
      selectionArgs = new String[args.length + 1];
      selectionArgs[0] = uri.getLastPathSegment();
      System.arraycopy(args, 0, selectionArgs, 1, args.length);
    }
    // The caller's selection is parenthesised so an OR inside it cannot widen past the type and id
    // filters.
    if (selection != null && !selection.isEmpty()) {
      where += " AND (" + selection + ")";
    }
    Cursor rows = db.query("files", projection, where, selectionArgs, null, null, sortOrder);
    // as the media provider's, a cursor hears of the changes to its URI
    rows.setNotificationUri(getContext().getContentResolver(), uri);
    return rows;
  }

  @Override
  public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
    // The row is found by the last segment alone, whatever the URI's type path, and the file opens
    // read-only whatever mode is asked.
    try (Cursor row = db.query("files", new String[] {"_data"}, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null)) {
      if (!row.moveToFirst()) {
        throw new java.io.FileNotFoundException(uri.toString());
      }
      return android.os.ParcelFileDescriptor.open(new File(row.getString(0)), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Inserts through the resolver add nothing and return null; rows enter only through add.
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
