/*
 * Gives JavaScript two video helpers through a React Native module. thumbnail turns a content or
 * file URI into a file path and grabs a frame near the start. It writes that frame as a JPEG in
 * the app's external Pictures directory and resolves with its file URI. open hands a path to an
 * external player through a view intent. Both methods read the current activity.
 */
package com.norlezo.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.norlezo.mediapicker.MediaPickerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class VideoUtilModule extends ReactContextBaseJavaModule {

  private static final String E_MAKE_FAILED = "E_MAKE_FAILED";

  public VideoUtilModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "VideoUtilModule";
  }

  @ReactMethod
  public void thumbnail(String videoPath, Promise result) {
    Uri uri = Uri.parse(videoPath);
    String scheme = uri.getScheme();
    String path = null;
    // Content URIs are mapped to a file path by RealPathUtil, and file URIs already carry one. Any
    // other scheme, such as http, is rejected before any decoding.
    if("content".equals(scheme)) {
      path = RealPathUtil.getRealPathFromURI(getCurrentActivity(), uri);
    } else if ("file".equals(scheme)){
      path = uri.getPath();
    } else {
      result.reject(E_MAKE_FAILED, "unsupported path");
      return;
    }
    try {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      retriever.setDataSource(path);
      // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start; it may be null.
      Bitmap bitmap = retriever.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
      retriever.release();
      // A random UUID name keeps each thumbnail from overwriting an earlier one.
      String filename = "image-" + UUID.randomUUID().toString() + ".jpg";
      File picturesDir = getCurrentActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      File file = new File(picturesDir, filename);
      // The directory must exist before the output stream opens the file inside it.
      picturesDir.mkdirs();
      FileOutputStream outputStream = new FileOutputStream(file);
      // JPEG quality 80 on the 0 to 100 scale. A video with no decodable frame fails the same way.
      if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)) {
        outputStream.close();
        throw new IOException("Error get video thumbnail :" + file.getAbsolutePath());
      }
      outputStream.close();
      result.resolve("file://" + file.getAbsolutePath());
    } catch (IOException | IllegalArgumentException e) {
      // IllegalArgumentException: a content URI with no file path behind it.
      e.printStackTrace();
      result.reject(E_MAKE_FAILED, "make thumbnail failed", e);
    }
  }

  @ReactMethod
  public void open(String videoPath, Promise result) {
    try {
      // The read and write grant flags let the player app open this URI.
      Uri uri = MediaPickerModule.uriFromFilePath(getCurrentActivity(), videoPath);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "video/*");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      getCurrentActivity().startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(getCurrentActivity(), "视频播放失败，可能是由于您未安装视频播放APP。", Toast.LENGTH_LONG).show();
    }
    // Resolves with ok even when launching failed; that case shows only as the long toast.
    result.resolve("ok");
  }
}
