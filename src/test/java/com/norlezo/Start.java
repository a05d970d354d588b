package com.norlezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The README's start: the app comes up under Robolectric from its manifest, with its permissions
 * allowed, a back camera, and the device's media decoder and geocoder played as in the tests; then
 * this plays the JavaScript side for one call: -Dcall=Module.method -Dargs='[JSON arguments]'.
 * Like the app's JS once it has loaded, it calls EventSender.ready first. -Dmedia=folder fills the
 * media store with the folder's JPEGs and MP4s; -Dshot=file.png renders the screen the call opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {VideoFrames.class, GeocoderAnswers.class})
public class Start {
  @Test
  public void run() throws Exception {
    String call = System.getProperty("call", "Util.uuid");
    List<Object> args = toJava(new JSONArray(System.getProperty("args", "[]")));
    // the user allows what the manifest asks for
    android.app.Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
        android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
    TestFiles.camera(app);
    String media = System.getProperty("media");
    if (media != null) {
      // the device's media store holds the folder's JPEGs and MP4s
      MediaStoreRows store = MediaStoreRows.install();
      File[] files = new File(media).listFiles();
      java.util.Arrays.sort(files);
      for (File file : files) {
        if (file.getName().endsWith(".jpg")) {
          store.add(file, "image/jpeg", 0, file.lastModified() / 1000);
        } else if (file.getName().endsWith(".mp4")) {
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          retriever.setDataSource(file.getPath());
          store.add(file, "video/mp4", Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)),
              file.lastModified() / 1000);
        }
      }
    }
    JsSide js = JsSide.start();
    System.out.println("started: " + js.activity().getClass().getName() + " with "
        + js.context().getNativeModules().size() + " modules");
    js.call("EventSender", "ready");
    String[] names = call.split("\\.");
    JsSide.Settled promise = js.call(names[0], names[1], args.toArray());
    // a promise that settles later, or the events that follow a call without one
    long end = System.currentTimeMillis() + 1000 * Long.getLong("wait", promise.isDone() ? 1 : 10);
    boolean later = !promise.isDone();
    java.util.function.BooleanSupplier over = () -> (later && promise.isDone()) || System.currentTimeMillis() > end;
    while (!over.getAsBoolean()) {
      JsSide.waitFor(over);
    }
    System.out.println(call + " " + args + " -> " + (promise.isDone() ? promise : "pending"));
    for (JsSide.Event event : js.events) {
      System.out.println("event: " + event);
    }
    Intent opened = null;
    for (Intent intent = next(js); intent != null; intent = next(js)) {
      System.out.println("opened: " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent));
      opened = intent.getComponent() != null ? intent : opened;
    }
    String shot = System.getProperty("shot");
    if (shot != null && opened != null) {
      Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
      // what the screen loads in the background (rows, pictures) comes in within two seconds
      long loaded = System.currentTimeMillis() + 2000;
      JsSide.waitFor(() -> System.currentTimeMillis() > loaded);
      Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
      JsSide.layout(screen);
      // a first frame starts the screen's fades, and its clock moves on past them
      screen.getWindow().getDecorView().draw(new Canvas(bitmap));
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
      JsSide.layout(screen);
      screen.getWindow().getDecorView().draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream(shot)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("shot: " + shot);
    }
  }

  /** The next screen or app that the call asked Android to open. */
  private static Intent next(JsSide js) {
    Intent intent = shadowOf(js.activity()).getNextStartedActivity();
    return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  private static List<Object> toJava(JSONArray array) throws Exception {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      list.add(toJava(array.get(i)));
    }
    return list;
  }

  private static Object toJava(Object value) throws Exception {
    if (value instanceof JSONArray) {
      return toJava((JSONArray) value);
    } else if (value instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      Iterator<String> keys = ((JSONObject) value).keys();
      while (keys.hasNext()) {
        String key = keys.next();
        map.put(key, toJava(((JSONObject) value).get(key)));
      }
      return map;
    }
    return value == JSONObject.NULL ? null : value;
  }
}
