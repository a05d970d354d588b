/*
 * Replaces MediaMetadataRetriever with a Robolectric shadow that remembers one source file per
 * retriever and answers each query by running ffprobe or ffmpeg on that file. A setDataSource call
 * must come first, because extractMetadata and getFrameAtTime both read the remembered file. A
 * content URI is first copied into a temporary file, because the external tools need a path. Only
 * the duration key is answered. A frame is decoded from a PNG that ffmpeg writes, and on failure
 * the result is null.
 */
package com.norlezo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Plays the device's media decoder for tests (use with @Config(shadows = VideoFrames.class)): every
 * MediaMetadataRetriever that the app makes reads real frames and the length of the file with
 * Debian's ffmpeg and ffprobe.
 */
@Implements(MediaMetadataRetriever.class)
public class VideoFrames {
  /**
   * The file that this retriever reads; it is null until one of the setDataSource overloads runs.
   */
  private File source;

  @Implementation
  protected void setDataSource(String path) {
    source = new File(path);
    if (!source.isFile()) {
      throw new IllegalArgumentException("no file " + path);
    }
  }

  @Implementation
  protected void setDataSource(Context context, Uri uri) throws IOException {
    // createTempFile already makes an empty file, so REPLACE_EXISTING is needed, or Files.copy
    // throws FileAlreadyExistsException.
    File copy = File.createTempFile("source", ".mp4");
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    source = copy;
  }

  @Implementation
  protected String extractMetadata(int key) {
    // Every other key answers null, the same as a retriever that has no such value.
    if (key != MediaMetadataRetriever.METADATA_KEY_DURATION) {
      return null;
    }
    // ffprobe prints the container length in seconds; csv=p=0 drops the section prefix, so the
    // output is the bare number.
    String seconds = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", source.getPath());
    // Seconds become a millisecond string: "1.000000" times 1000 gives "1000". A failed ffprobe
    // run gives null.
    return seconds == null ? null : String.valueOf(Math.round(Double.parseDouble(seconds.trim()) * 1000));
  }

  @Implementation
  protected Bitmap getFrameAtTime(long timeUs, int option) throws IOException {
    File frame = File.createTempFile("frame", ".png");
    // The time is turned into seconds, so 500000 µs becomes "0.5". The option argument is ignored.
    // When ffmpeg fails, the temp PNG stays empty, and BitmapFactory.decodeFile then returns null.
    run("ffmpeg", "-y", "-v", "error", "-ss", String.valueOf(timeUs / 1e6), "-i", source.getPath(), "-frames:v", "1", frame.getPath());
    return BitmapFactory.decodeFile(frame.getPath());
  }

  /**
   * Nothing is held open between calls, so there is nothing to release.
   */
  @Implementation
  protected void release() {
  }

  private static String run(String... command) {
    try {
      // The merged output is read to the end before waiting for the exit. The result is null on a
      // nonzero exit, and also when the process cannot start or the wait is interrupted.
      Process process = new ProcessBuilder(List.of(command)).redirectErrorStream(true).start();
      String out = new String(process.getInputStream().readAllBytes());
      return process.waitFor() == 0 ? out : null;
    } catch (IOException | InterruptedException e) {
      return null;
    }
  }
}
