package com.norlezo.mediapicker.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A photo or video of the media store, or of a plain path. The bucket is the folder it is in.
 */
public abstract class Media implements Parcelable {
  private final long id;
  private final String path;
  private final String bucketId;
  private String bucketName;
  /** Seconds since the epoch. */
  private final long dateAdded;
  private final long size;

  /** A row of MediaStore.Files with MediaManager's projection. */
  protected Media(Cursor cursor) {
    id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
    bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID));
    bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
    dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED));
    size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
  }

  /** A file that is not in the media store; its folder is its bucket. */
  protected Media(String path) {
    File file = new File(path);
    this.id = path.hashCode();
    this.path = path;
    this.bucketId = String.valueOf(file.getParent());
    this.bucketName = file.getParentFile() == null ? "" : file.getParentFile().getName();
    this.dateAdded = file.lastModified() / 1000;
    this.size = file.length();
  }

  protected Media(Parcel in) {
    id = in.readLong();
    path = in.readString();
    bucketId = in.readString();
    bucketName = in.readString();
    dateAdded = in.readLong();
    size = in.readLong();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeString(path);
    dest.writeString(bucketId);
    dest.writeString(bucketName);
    dest.writeLong(dateAdded);
    dest.writeLong(size);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public long getId() {
    return id;
  }

  public String getPath() {
    return path;
  }

  public String getBucketId() {
    return bucketId;
  }

  public String getBucketName() {
    return bucketName;
  }

  public void setBucketName(String bucketName) {
    this.bucketName = bucketName;
  }

  public long getSize() {
    return size;
  }

  /** The month it was added, as the picker's scroll label shows it, e.g. "2024年05月". */
  public String getCreateStr() {
    return new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(new Date(dateAdded * 1000));
  }
}
