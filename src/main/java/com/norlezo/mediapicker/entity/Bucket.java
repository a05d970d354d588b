package com.norlezo.mediapicker.entity;

import java.util.ArrayList;
import java.util.List;

/** A group of medias shown together in the picker: a folder, or all of a kind. */
public class Bucket {
  private final String name;
  private final String id;
  private final List<Media> medias = new ArrayList<>();

  public Bucket(String name, String id) {
    this.name = name;
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  public List<Media> getMedias() {
    return medias;
  }

  /** The path of its first media, or null while it is empty. */
  public String getCover() {
    return medias.isEmpty() ? null : medias.get(0).getPath();
  }
}
