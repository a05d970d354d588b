/*
 * Adds nothing to Media except a concrete type and a Parcel CREATOR. A Photo therefore crosses
 * intents, such as PreviewActivity's list, and comes back as a Photo rather than a Video.
 */
package com.norlezo.mediapicker.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/** A photo to pick or preview. */
public class Photo extends Media {
  public Photo(Cursor cursor) {
    super(cursor);
  }

  public Photo(String path) {
    super(path);
  }

  protected Photo(Parcel in) {
    super(in);
  }

  public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
    @Override
    public Photo createFromParcel(Parcel in) {
      return new Photo(in);
    }

    @Override
    public Photo[] newArray(int size) {
      return new Photo[size];
    }
  };
}
