/*
 * Exercises the Util, UtilModule, VideoUtilModule, Logger, App, EventSender and Exception JS
 * modules, plus the splash view. Each test starts its own JS side. Results are checked through
 * Robolectric shadows (started activities, killed processes, notification channels, providers),
 * through files the calls write and through the events sent to JS. The event and exception tests
 * also show ordering rules: events wait for "ready", and the default crash handler is swapped out
 * and must be put back.
 */
package cn.raltalin.light.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import cn.raltalin.light.exception.ExceptionActivity;
import cn.raltalin.light.util.event.EventSender;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.bridge.ReactApplicationContext;
import com.norlezo.JsSide;
import com.norlezo.MainActivity;
import com.norlezo.MainApplication;
import com.norlezo.TestFiles;
import com.norlezo.splash.SplashView;
import com.norlezo.splash.SplashViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void splashViewShowsTheSplashThenTheDefaultBackground() {
    JsSide js = JsSide.start();
    SplashViewManager manager = js.module("RCTTrainingSplashView");
    // The view manager is found by its registered name and builds the view against the JS side's
    // activity.
    SplashView view = manager.createView(7, new ThemedReactContext((ReactApplicationContext) js.context(), js.activity()));
    js.activity().addContentView(view, new android.view.ViewGroup.LayoutParams(-1, -1));
    assertEquals(js.activity().getSplashBitmap(), ((BitmapDrawable) view.getDrawable()).getBitmap());
    // Until the looper runs, the window also shows the splash bitmap; after idle() it falls back
    // to a plain white background.
    assertTrue(js.activity().getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
    JsSide.idle();
    assertEquals(Color.WHITE, ((ColorDrawable) js.activity().getWindow().getDecorView().getBackground()).getColor());
  }

  @Test
  public void privacyConsentIsStoredAndStartsPushSetUp() {
    JsSide js = JsSide.start();
    android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
    // No channel before consent, so the assertions after it show that consent created one.
    assertEquals(null, notifications.getNotificationChannel("com.norlezo"));
    js.call("Util", "agreePrivacy", "TrainingPreferences");
    assertTrue(app.getSharedPreferences("TrainingPreferences", Context.MODE_PRIVATE).getBoolean("isAgreePrivacy", false));
    assertNotNull(notifications.getNotificationChannel("com.norlezo"));

    notifications.deleteNotificationChannel("com.norlezo");
    // UtilModule takes no preferences name, and it also recreates the channel.
    js.call("UtilModule", "agreePrivacy");
    assertNotNull(notifications.getNotificationChannel("com.norlezo"));

    notifications.deleteNotificationChannel("com.norlezo");
    ((MainApplication) app).onCreate(); // a later start, consent stored
    assertNotNull(notifications.getNotificationChannel("com.norlezo"));
  }

  @Test
  public void watermarkDrawsTheLinesAndResizes() throws Exception {
    JsSide js = JsSide.start();
    // With "size" 300 on a 750x1000 source the result is 225x300, a scale of 0.3.
    File source = TestFiles.jpeg(app.getCacheDir(), "w.jpg", 750, 1000, Color.BLACK);
    String path = (String) js.call("Util", "watermark", Map.of("path", "file://" + source, "watermark",
        List.of("store 7", "2024-05-06"), "size", 300, "quality", 0.8)).value;
    Bitmap result = BitmapFactory.decodeFile(path);
    assertEquals(225, result.getWidth());
    // A missing source settles with FILEUTIL_MODULE_ERROR rather than an empty path.
    assertEquals("FILEUTIL_MODULE_ERROR", js.call("Util", "watermark", Map.of("path", "file:///none.jpg")).code);
    assertEquals(300, result.getHeight());
    // the last line sits 60 px (at full size) above the bottom, centred
    int bright = 0;
    // At 0.3 scale the 60 px offset is 18 px, so the last line sits near y 282. The band from 255
    // to 285, around the centre x of 112, covers it, and bright pixels there can only be text on
    // the black source.
    for (int x = 60; x < 165; x++) {
      for (int y = 255; y < 285; y++) {
        bright += Color.red(result.getPixel(x, y)) > 128 ? 1 : 0;
      }
    }
    assertTrue("text drawn", bright > 20);
    // The top centre stays dark, so no text was drawn there.
    assertTrue(Color.red(result.getPixel(112, 20)) < 40);
  }

  @Test
  public void thumbnailsOfAVideo() throws Exception {
    JsSide js = JsSide.start();
    File video = TestFiles.video(app.getCacheDir(), "v.mp4");
    // Registers a frame at time 0 for this path, which the shadowed retriever returns when a frame
    // is asked for.
    ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getAbsolutePath()), 0, TestFiles.frame());
    String path = (String) js.call("Util", "thumbnail", video.getAbsolutePath()).value;
    assertEquals(64, BitmapFactory.decodeFile(path).getWidth());

    // VideoUtilModule settles later and returns a URI, so its path is parsed out before decoding.
    String fromFileUri = (String) js.call("VideoUtilModule", "thumbnail", Uri.fromFile(video).toString()).await(5).value;
    assertEquals(48, BitmapFactory.decodeFile(Uri.parse(fromFileUri).getPath()).getHeight());
    // A remote URL fails at once, while a file that is not a video fails only once the call
    // settles.
    assertEquals("E_MAKE_FAILED", js.call("VideoUtilModule", "thumbnail", "http://host/v.mp4").code);
    File notVideo = TestFiles.jpeg(app.getCacheDir(), "not-a-video.mp4", 10, 10, Color.RED);
    assertEquals("E_MAKE_FAILED", js.call("VideoUtilModule", "thumbnail", Uri.fromFile(notVideo).toString()).await(5).code);
  }

  @Test
  public void uuidPathAndLocale() {
    JsSide js = JsSide.start();
    String uuid = (String) js.call("Util", "uuid").value;
    // A lowercase, hyphenated UUID.
    assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
    String folder = (String) js.call("Util", "path", "Images/Store").value;
    // The folder is created under the app's external files directory.
    assertTrue(new File(folder).isDirectory());
    assertTrue(folder.startsWith(app.getExternalFilesDir(null).getAbsolutePath()));

    js.call("Util", "setLocale", "en", Map.of("hello", "Hi %{name}, %{name}"));
    // Every "%{name}" placeholder is replaced, and a key with no entry comes back as itself.
    assertEquals("Hi Bo, Bo", I18n.Companion.share().t("hello", Map.of("name", "Bo")));
    assertEquals("missing", I18n.Companion.share().t("missing"));
  }

  @Test
  public void exifTimeOrientationAndPosition() throws Exception {
    JsSide js = JsSide.start();
    File photo = TestFiles.jpeg(app.getCacheDir(), "e.jpg", 40, 30, Color.GREEN);
    ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
    // EXIF orientation 6 is a 90 degree rotation, and it comes back as the number 6.0.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
    exif.setLatLong(31.5, 121.25);
    exif.saveAttributes();
    Map<?, ?> noTime = (Map<?, ?>) js.call("Util", "exif", photo.getAbsolutePath()).value;
    // With no EXIF date, the time falls back to the file's last-modified time in this format.
    assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(photo.lastModified())), noTime.get("time"));
    assertEquals(6.0, noTime.get("orientation"));
    assertEquals(31.5, (Double) noTime.get("lat"), 1e-6);
    assertEquals(121.25, (Double) noTime.get("long"), 1e-6);

    // The EXIF date, written with colons, comes back with dashes in the same format.
    exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:06 07:08:09");
    exif.saveAttributes();
    assertEquals("2024-05-06 07:08:09", ((Map<?, ?>) js.call("Util", "exif", photo.getAbsolutePath()).value).get("time"));
    assertEquals("FILEUTIL_MODULE_ERROR", js.call("Util", "exif", "/no/such.jpg").code);
  }

  @Test
  public void loadLibraryCopiesAndLoadsInOrder() throws Exception {
    JsSide js = JsSide.start();
    File dir = new File(app.getCacheDir(), "so");
    dir.mkdirs();
    File marker = new File(dir, "loaded.txt");
    File source = new File(dir, "probe.c");
    // Each library's constructor appends its NAME to the marker file when loaded, so the file
    // records the load order.
    java.nio.file.Files.writeString(source.toPath(), "#include <stdio.h>\n"
        + "__attribute__((constructor)) static void loaded(void) { FILE *f = fopen(MARKER, \"a\"); fputs(NAME \"\\n\", f); fclose(f); }\n");
    for (String name : new String[] {"first", "second"}) {
      // Needs gcc on the host; each library is built with its own name baked in.
      Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-DMARKER=\"" + marker + "\"", "-DNAME=\"" + name + "\"",
          "-o", new File(dir, "lib" + name + ".so").getAbsolutePath(), source.getAbsolutePath()).inheritIO().start();
      assertEquals(0, gcc.waitFor());
    }
    // The list gives "second" before "first", and the marker must show that same order.
    JsSide.Settled loaded = js.call("Util", "loadLibrary", dir.getAbsolutePath(), List.of("libsecond.so", "libfirst.so"));
    assertEquals(true, loaded.value);
    // Libraries are copied into the app's private "libs" directory before loading.
    assertTrue(new File(app.getDir("libs", Context.MODE_PRIVATE), "libfirst.so").isFile());
    assertEquals("second\nfirst\n", java.nio.file.Files.readString(marker.toPath()));
  }

  @Test
  public void locationServiceStateAndSettings() {
    JsSide js = JsSide.start();
    LocationManager locations = app.getSystemService(LocationManager.class);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    // The map mirrors the two providers' enabled states.
    assertEquals(Map.of("gps", true, "network", false), js.call("Util", "checkLocationService").value);
    js.call("Util", "openLocationServiceSetting");
    // The settings screen is started from the application, not from the activity.
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
  }

  @Test
  public void cookiesAreKeptAndPutBack() {
    JsSide js = JsSide.start();
    CookieManager cookies = CookieManager.getInstance();
    cookies.setCookie("https://sts.example/", "sid=1");
    cookies.setCookie("https://sts.example/", "lang=en");
    js.call("Util", "saveCookie", "https://sts.example/");
    // Clears the store between save and load, so the restored cookies can only come from what
    // saveCookie kept.
    cookies.removeAllCookies(null);
    js.call("Util", "loadCookie", "https://sts.example/");
    String restored = cookies.getCookie("https://sts.example/");
    assertTrue(restored, restored.contains("sid=1") && restored.contains("lang=en"));
  }

  @Test
  public void appStateFollowsTheProcessImportance() {
    JsSide js = JsSide.start();
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.norlezo", 1, null);
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    // The shadow keeps this object, so changing importance below changes the answer without
    // calling setProcesses again.
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    // getState is false while the process is in the foreground and true once it is cached.
    assertEquals(false, js.call("App", "getState").value);
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    assertEquals(true, js.call("App", "getState").value);
  }

  @Test
  public void logLinesAreListedAndParsed() throws Exception {
    JsSide js = JsSide.start();
    // Priority 6 is Android's error level, written as "E/".
    js.call("Logger", "log", 6, "job", "disk full");
    List<?> files = (List<?>) js.call("Logger", "logs").value;
    assertFalse(files.isEmpty());
    File log = new File((String) files.get(0));
    // A line that does not parse is still listed, marked with the logger's fixed failure prefix.
    java.nio.file.Files.writeString(log.toPath(), "garbage line\n", java.nio.file.StandardOpenOption.APPEND);
    long hourAgo = System.currentTimeMillis() - 3600_000L;
    List<?> lines = (List<?>) js.call("Logger", "getAllLog", String.valueOf(hourAgo)).value;
    Map<?, ?> error = lines.stream().map(Map.class::cast).filter(m -> ((String) m.get("message")).contains("disk full")).findFirst().get();
    assertEquals("E/", error.get("level"));
    assertTrue(lines.stream().map(Map.class::cast).anyMatch(m -> ((String) m.get("message")).endsWith("garbage line")
        && ((String) m.get("message")).startsWith("本条日志解析失败")));
    // The argument is a start time in milliseconds, so a start two hours ahead excludes the line
    // just logged.
    List<?> future = (List<?>) js.call("Logger", "getAllLog", String.valueOf(System.currentTimeMillis() + 7200_000L)).value;
    assertTrue(future.stream().map(Map.class::cast).noneMatch(m -> ((String) m.get("message")).contains("disk full")));
  }

  @Test
  public void eventsWaitForReadyThenGoStraightToJs() throws Exception {
    Field ready = EventSender.class.getDeclaredField("frontReady");
    ready.setAccessible(true);
    // frontReady is static, so an earlier test may have left it true; resetting it lets this test
    // see events held back.
    ready.set(null, false);
    JsSide js = JsSide.start();
    EventSender.emit(app, "first", "1");
    EventSender.emit(app, "second", "2");
    // Nothing reaches JS before "ready"; the emits are queued.
    assertTrue(js.events.isEmpty());
    js.call("EventSender", "ready");
    // "ready" flushes the queue in emit order and also sets the window's white background.
    assertEquals(List.of("first 1", "second 2"), js.events.stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
    assertEquals(Color.WHITE, ((ColorDrawable) js.activity().getWindow().getDecorView().getBackground()).getColor());
    EventSender.emit(app, "third", "3");
    // After "ready" an emit goes straight to JS.
    assertEquals("third 3", js.events.get(2).toString());
  }

  @Test
  public void exitAppEndsTheProcess() {
    JsSide js = JsSide.start();
    // Clears earlier kills so wasKilled reflects only this call.
    ShadowProcess.clearKilledProcesses();
    js.call("Util", "exitApp");
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
  }

  @Test
  public void errorsOpenTheExceptionPage() {
    JsSide js = JsSide.start();
    // Supplies the button labels the exception page reads from I18n.
    js.call("Util", "setLocale", "en", Map.of("restart_app", "Restart", "quit", "Quit"));
    js.call("Exception", "showError", "boom");
    Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(ExceptionActivity.class.getName(), shown.getComponent().getClassName());
    ExceptionActivity page = Robolectric.buildActivity(ExceptionActivity.class, shown).setup().get();
    assertEquals("boom", ((TextView) page.findViewById(cn.raltalin.light.exception.R.id.stack_trace_text_view)).getText().toString());
    assertTrue(((TextView) page.findViewById(cn.raltalin.light.exception.R.id.error_time)).getText().toString().matches(".*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    assertEquals("Restart", ((Button) page.findViewById(cn.raltalin.light.exception.R.id.restart_button)).getText().toString());
    ShadowProcess.clearKilledProcesses();
    // Restart starts MainActivity and then kills the process; quit only kills it.
    page.findViewById(cn.raltalin.light.exception.R.id.restart_button).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    assertTrue("restart ends this process", ShadowProcess.wasKilled(android.os.Process.myPid()));
    ShadowProcess.clearKilledProcesses();
    page.findViewById(cn.raltalin.light.exception.R.id.quit_button).performClick();
    assertNull(shadowOf(page).getNextStartedActivity());
    assertTrue("quit ends this process", ShadowProcess.wasKilled(android.os.Process.myPid()));

    // The handler set below replaces the global default, so it is restored in the finally block
    // for later tests.
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    try {
      js.call("ReactNativeExceptionHandler", "setHandlerforNativeException", false, false);
      // Calling the installed handler directly stands in for a crash on this thread; it opens the
      // exception page and emits a "callback" event.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("native crash"));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(ExceptionActivity.class.getName(), crash.getComponent().getClassName());
    assertTrue(crash.getStringExtra("stackTraceString").contains("native crash"));
    assertNotEquals(0, js.events("callback").size());

    // the app's screen gone (in the background): the page opens from the app
    js.controller.pause().stop().destroy();
    js.call("Exception", "showError", "later");
    assertEquals("later", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("stackTraceString"));
  }
}
