package com.norlezo.mediapicker.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.Locale;

/** A video to pick or preview, with its length in milliseconds. */
public class Video extends Media {
  private final long duration;

  public Video(Cursor cursor) {
    super(cursor);
    duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DURATION));
  }

  /** A file outside the media store, as the preview shows it; its length is not read (0). */
  public Video(String path) {
    super(path);
    duration = 0;
  }

  protected Video(Parcel in) {
    super(in);
    duration = in.readLong();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeLong(duration);
  }

  public long getDuration() {
    return duration;
  }

  /** The length as minutes and seconds, e.g. 95000 ms gives "01:35". */
  public String getDurationStr() {
    long seconds = duration / 1000;
    return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
  }

  public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
    @Override
    public Video createFromParcel(Parcel in) {
      return new Video(in);
    }

    @Override
    public Video[] newArray(int size) {
      return new Video[size];
    }
  };
}
