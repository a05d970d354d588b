package com.norlezo.video;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file behind a content URI.
 */
public class RealPathUtil {

  /**
   * The DATA column of a MediaStore URI; null when the provider gives none.
   */
  public static String getRealPathFromURI(Context context, Uri uri) {
    String[] projection = {MediaStore.MediaColumns.DATA};
    try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
      }
    }
    return null;
  }
}
