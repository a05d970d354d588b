/*
 * Immutable record of a picked video and its thumbnail path. toWritableMap turns it into a bridge
 * map for JS, toFile into a File of the video, and it is Parcelable so it can travel in intents.
 */
package com.norlezo.mediapicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

/** A video as JS receives it: {path, thumbnail}. */
public class RCTVideo implements Parcelable {
  private final String path;
  private final String thumbnail;

  public RCTVideo(String path, String thumbnail) {
    this.path = path;
    this.thumbnail = thumbnail;
  }

  protected RCTVideo(Parcel in) {
    // The first string read is the path and the second the thumbnail, matching the order
    // writeToParcel writes them.
    this(in.readString(), in.readString());
  }

  /**
   * Builds a new map on each call, so every result sent to JS gets its own map.
   */
  public WritableMap toWritableMap() {
    WritableMap map = Arguments.createMap();
    map.putString("path", path);
    map.putString("thumbnail", thumbnail);
    return map;
  }

  public File toFile() {
    return new File(path);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(path);
    dest.writeString(thumbnail);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<RCTVideo> CREATOR = new Creator<RCTVideo>() {
    @Override
    public RCTVideo createFromParcel(Parcel in) {
      return new RCTVideo(in);
    }

    @Override
    public RCTVideo[] newArray(int size) {
      return new RCTVideo[size];
    }
  };
}
