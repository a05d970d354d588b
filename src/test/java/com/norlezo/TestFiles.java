/*
 * Writes real media files and sets up fake device state for Robolectric tests. The JPEG helpers
 * fill or take a bitmap and compress it into a file. The video helper runs an external ffmpeg
 * process and fails with ffmpeg's own output. The camera helper registers one back-facing camera
 * with the shadow CameraManager. frame() returns a plain blue 64x48 bitmap, the same size as the
 * videos.
 */
package com.norlezo;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Input files the tests make: JPEGs, and videos made with Debian's ffmpeg. */
public final class TestFiles {
  private TestFiles() {
  }

  /**
   * Fills an ARGB_8888 bitmap of the given size with one colour and passes it to the other
   * overload, so both JPEG helpers write files the same way.
   */
  public static File jpeg(File dir, String name, int width, int height, int color) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return jpeg(dir, name, bitmap);
  }

  public static File jpeg(File dir, String name, Bitmap bitmap) throws IOException {
    File file = new File(dir, name);
    // The folder is made first because FileOutputStream fails when the parent is missing; mkdirs
    // returning false for an existing folder is harmless here.
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Quality 95; the file keeps the bitmap's pixel size, so a 2000x1500 bitmap gives a
      // 2000x1500 JPEG.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return file;
  }

  public static File video(File dir, String name) throws IOException, InterruptedException {
    dir.mkdirs();
    File file = new File(dir, name);
    // The lavfi testsrc source renders a 64x48 pattern at 5 frames a second for 1 second; -y
    // overwrites an earlier file of the same name, and the container is chosen from the file's
    // extension.
    Process process = new ProcessBuilder(List.of("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
        "-i", "testsrc=size=64x48:rate=5", "-t", "1", "-pix_fmt", "yuv420p", file.getAbsolutePath()))
        .redirectErrorStream(true).start();
    // A nonzero exit or a missing output both count as failure; stderr was merged into stdout, so
    // the message carries ffmpeg's errors.
    if (process.waitFor() != 0 || !file.isFile()) {
      throw new IOException("ffmpeg failed: " + new String(process.getInputStream().readAllBytes()));
    }
    return file;
  }

  /** Adds a back camera to the device, as a phone has. */
  public static void camera(android.content.Context context) {
    // Robolectric's characteristics start empty; only LENS_FACING is set, which is enough for code
    // that looks for a back camera. The camera is registered under id "0".
    android.hardware.camera2.CameraCharacteristics back = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
    org.robolectric.Shadows.shadowOf(back).set(android.hardware.camera2.CameraCharacteristics.LENS_FACING,
        android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK);
    org.robolectric.Shadows.shadowOf((android.hardware.camera2.CameraManager) context.getSystemService(android.content.Context.CAMERA_SERVICE)).addCamera("0", back);
  }

  public static Bitmap frame() {
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    return bitmap;
  }
}
