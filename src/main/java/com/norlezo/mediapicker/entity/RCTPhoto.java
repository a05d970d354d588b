/*
 * Immutable record of a picked photo. toWritableMap turns it into a bridge map for JS, toFile into
 * a File, and it is Parcelable so it can travel in intents.
 */
package com.norlezo.mediapicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

/** A photo as JS receives it: {path, width, height}. */
public class RCTPhoto implements Parcelable {
  private final String path;
  private final int width;
  private final int height;

  public RCTPhoto(String path, int width, int height) {
    this.path = path;
    this.width = width;
    this.height = height;
  }

  protected RCTPhoto(Parcel in) {
    // Reads path, width, height in the order writeToParcel writes them; changing the order in one
    // means changing it in both.
    this(in.readString(), in.readInt(), in.readInt());
  }

  /**
   * Builds a new map on each call, so every result sent to JS gets its own map.
   */
  public WritableMap toWritableMap() {
    WritableMap map = Arguments.createMap();
    map.putString("path", path);
    map.putInt("width", width);
    map.putInt("height", height);
    return map;
  }

  public File toFile() {
    return new File(path);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(path);
    dest.writeInt(width);
    dest.writeInt(height);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<RCTPhoto> CREATOR = new Creator<RCTPhoto>() {
    @Override
    public RCTPhoto createFromParcel(Parcel in) {
      return new RCTPhoto(in);
    }

    @Override
    public RCTPhoto[] newArray(int size) {
      return new RCTPhoto[size];
    }
  };
}
