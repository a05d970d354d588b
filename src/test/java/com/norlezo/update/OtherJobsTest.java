/*
 * Robolectric tests for the app's other modules, called through JsSide. The update test serves
 * zipped bundles from a local HttpServer and runs the started UpdateService until it stops itself.
 * It then checks the checksum and size rules, the version comparison, and a restart onto the
 * newest bundle. Further tests cover the store-or-URL launch, opening a video, screenshot and
 * recording events sent while registered, and the map screen. The map screen gets a simulated GPS
 * fix and geocoder answers from the GeocoderAnswers shadow.
 */
package com.norlezo.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.norlezo.JsSide;
import com.norlezo.GeocoderAnswers;
import com.norlezo.MainApplication;
import com.norlezo.MediaStoreRows;
import com.norlezo.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /**
   * Makes one zip entry at android/index.android.bundle. Each line is 13 bytes, so 200 lines give
   * 2600 bytes, above 1024, and 10 lines give 130 bytes.
   */
  private static byte[] bundleZip(int lines) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("android/index.android.bundle"));
      zip.write(("var app = 1;\n".repeat(lines)).getBytes());
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }

  private static String md5(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
      // Formatter's %x treats a Byte as unsigned, so every byte, negative ones included, gives two
      // lowercase digits, 32 in all.
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  /**
   * The update call only starts the service. The test builds and runs that service itself, then
   * waits until it stops itself. The returned path is where the bundle of this version would be
   * unpacked, under Bundles, the app version, and then ver.
   */
  private File download(JsSide js, String url, String ver, String md5) throws Exception {
    js.call("UpdateModule", "update", url, ver, md5);
    Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    UpdateService running = Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1).get();
    JsSide.waitFor(() -> shadowOf(running).isStoppedBySelf());
    return new File(app.getExternalFilesDir("Bundles"), MainApplication.getVersion() + "/" + ver + "/android/index.android.bundle");
  }

  @Test
  public void updateDownloadsChecksUnzipsAndReloads() throws Exception {
    byte[] zip = bundleZip(200);
    byte[] tiny = bundleZip(10);
    // Port 0 lets the system pick a free port, which is read back when the URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // /b.zip gets the large bundle; any other path gets the tiny one.
      byte[] body = exchange.getRequestURI().getPath().equals("/b.zip") ? zip : tiny;
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      JsSide js = JsSide.start();
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.zip";
      // A checksum that the test expects not to match: nothing is unpacked.
      assertFalse(download(js, url, "1.0.2", "0123456789abcdef0123456789abcdef").exists());
      assertTrue(download(js, url, "1.0.9", md5(zip)).isFile());
      File bundle = download(js, url, "1.0.10", md5(zip));
      assertTrue(bundle.isFile());
      // a bundle of 1024 bytes or less is dropped with its folder
      assertFalse(download(js, url.replace("b.zip", "tiny.zip"), "1.0.3", md5(tiny)).getParentFile().getParentFile().exists());
      // versions compare as numbers: 1.0.10 is newer than 1.0.9
      assertEquals("1.0.10", js.call("UpdateModule", "checkNew", "1.0.0").value);
      // From 1.0.9 the answer is 1.0.10; from 1.0.10 there is nothing newer, and the empty string
      // is returned. The dropped 1.0.3 never takes part.
      assertEquals("1.0.10", js.call("UpdateModule", "checkNew", "1.0.9").value);
      assertEquals("", js.call("UpdateModule", "checkNew", "1.0.10").value);

      // After the restart the JS side has a new context, loaded from the 1.0.10 bundle.
      Object before = js.context();
      assertEquals(true, js.call("UpdateModule", "restartApp").value);
      JsSide.idle();
      assertTrue(before != js.context());
      assertEquals(bundle.getAbsolutePath(), js.context().getSourceURL());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void marketPageInAStoreElseTheUrl() {
    JsSide js = JsSide.start();
    // No store app is installed yet, so the URL itself is opened.
    assertEquals(true, js.call("LaunchMarket", "launchMarket", "https://example.com/app.apk").value);
    assertEquals("https://example.com/app.apk", shadowOf(js.activity()).getNextStartedActivity().getData().toString());

    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    // Once the store package exists, the launch opens a market: details page for the app's
    // package, aimed at that package.
    shadowOf(app.getPackageManager()).installPackage(store);
    js.call("LaunchMarket", "launchMarket", "https://example.com/app.apk");
    Intent started = shadowOf(js.activity()).getNextStartedActivity();
    assertEquals("market://details?id=com.norlezo", started.getData().toString());
    assertEquals("com.android.vending", started.getPackage());
  }

  @Test
  public void videoOpensInAPlayerOrShowsAToast() throws Exception {
    JsSide js = JsSide.start();
    File video = new File(app.getExternalFilesDir("Videos"), "v.mp4");
    video.getParentFile().mkdirs();
    video.createNewFile();
    assertEquals("ok", js.call("VideoUtilModule", "open", video.getAbsolutePath()).value);
    Intent view = shadowOf(js.activity()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The file is shared through a content URI with a read grant, not a file path.
    assertEquals("content", view.getData().getScheme());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // From here on, starting an activity that nothing resolves throws. The module catches that,
    // shows a failure toast, and still answers "ok".
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertNull(ShadowToast.getTextOfLatestToast());
    assertEquals("ok", js.call("VideoUtilModule", "open", video.getAbsolutePath()).value);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("视频播放失败"));
  }

  /** Waits until the screenshot watcher's thread has handled every media change so far. */
  private static void watcherDone() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Only the live HandlerThread named ScreenShot is used. A looper runs messages in order, so
      // the posted countDown runs after every change queued before it. The wait lasts at most 10
      // s.
      if (thread instanceof android.os.HandlerThread && thread.getName().equals("ScreenShot") && thread.isAlive()) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        new android.os.Handler(((android.os.HandlerThread) thread).getLooper()).post(done::countDown);
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
      }
    }
    // Afterwards the main looper is drained, so events posted there reach the JS side.
    JsSide.idle();
  }

  // (named without "screenshot": the test's files lie in a folder named after it)
  @Test
  public void phoneShotsAndRecordingsReachJsOnlyWhileRegistered() throws Exception {
    MediaStoreRows store = MediaStoreRows.install();
    JsSide js = JsSide.start();
    js.call("EventSender", "ready");
    js.call("ScreenShotModule", "register");
    File shots = new File(app.getExternalFilesDir(null), "Pictures/Screenshots");
    long now = System.currentTimeMillis() / 1000;
    // A shot dated 20 s back does not count as new, so no event follows.
    store.add(new File(shots, "old.png"), "image/png", 0, now - 20);
    watcherDone();
    assertEquals(0, js.events("screen-captured-message").size());

    store.add(new File(shots, "new.png"), "image/png", 0, now);
    watcherDone();
    assertEquals(java.util.Map.of("type", "takePicture"), js.events("screen-captured-message").get(0).data);
    // Neither a bare change notice with no new row nor another shot one second later adds a second
    // event.
    app.getContentResolver().notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    store.add(new File(shots, "new2.png"), "image/png", 0, now + 1);
    watcherDone();
    assertEquals(1, js.events("screen-captured-message").size());
    // a camera photo is no screenshot
    store.add(new File(app.getExternalFilesDir(null), "DCIM/Camera/IMG_1.jpg"), "image/jpeg", 0, now + 5);
    watcherDone();
    assertEquals(1, js.events("screen-captured-message").size());

    // A video in the screenshots folder is reported as a screen recording.
    store.add(new File(shots, "rec.mp4"), "video/mp4", 1000, now);
    watcherDone();
    assertEquals(java.util.Map.of("type", "screenRecording"), js.events("screen-captured-message").get(1).data);

    // After unregistering, neither a new shot nor a new recording sends an event.
    js.call("ScreenShotModule", "unregister");
    store.add(new File(shots, "later.png"), "image/png", 0, now + 10);
    store.add(new File(shots, "later.mp4"), "video/mp4", 1000, now + 10);
    watcherDone();
    assertEquals(2, js.events("screen-captured-message").size());
  }

  private android.app.Activity locate(Intent intent, double latitude, double longitude) {
    // The fix has 20 m accuracy and the current time, and the geocoder answers "1 Here Road" for
    // exactly that point. Location permission is granted before the fix is simulated and the map
    // screen is started.
    android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setAccuracy(20);
    fix.setTime(System.currentTimeMillis());
    GeocoderAnswers.here(latitude, longitude, "Here", "1 Here Road");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    android.app.Activity screen = Robolectric.buildActivity(com.norlezo.amap.AMapActivity.class, intent).setup().get();
    JsSide.idle();
    return screen;
  }

  @Test
  @Config(shadows = GeocoderAnswers.class)
  public void mapScreenMeasuresTheStoreDistance() {
    Intent intent = new Intent(app, com.norlezo.amap.AMapActivity.class)
        .putExtra("storeGPS", "121.0,31.0").putExtra("storeName", "Shop").putExtra("checkDistance", "100");
    android.app.Activity screen = locate(intent, 31.001, 121.0);
    android.widget.TextView text = screen.findViewById(R.id.txt);
    assertEquals("distance", text.getText().toString());
    assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
    screen.findViewById(R.id.btn).performClick();
    Intent result = shadowOf(screen).getResultIntent();
    assertEquals("1 Here Road", result.getStringExtra("address"));
    assertEquals(31.001, result.getDoubleExtra("latitude", 0), 1e-9);
    // The fix is 0.001° of latitude north of the store, about 111.2 m. That is over the 100 m
    // allowed, so the dialog shows, and the result still reports the distance.
    assertEquals(111.2, result.getFloatExtra("distance", 0), 0.5);
  }

  @Test
  @Config(shadows = GeocoderAnswers.class)
  public void mapScreenGeocodesTheStoreAddressOrEndsWithItsError() throws Exception {
    // The store's address is geocoded to 31.0, 121.0. The fix is again about 111 m away, within
    // the 500 m allowed, so no dialog appears.
    GeocoderAnswers.place("9 Shop Street", 31.0, 121.0);
    Intent intent = new Intent(app, com.norlezo.amap.AMapActivity.class)
        .putExtra("storeAddress", "9 Shop Street").putExtra("storeName", "Shop").putExtra("checkDistance", "500");
    android.app.Activity screen = locate(intent, 31.001, 121.0);
    // Geocoding may finish after setup, so the test waits for either the distance text or an early
    // result.
    JsSide.waitFor(() -> shadowOf(screen).getResultIntent() != null
        || "distance".equals(((android.widget.TextView) screen.findViewById(R.id.txt)).getText().toString()));
    assertEquals("distance", ((android.widget.TextView) screen.findViewById(R.id.txt)).getText().toString());
    assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    screen.findViewById(R.id.btn).performClick();
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals("1 Here Road", shadowOf(screen).getResultIntent().getStringExtra("address"));

    // "Nowhere" has no geocoder answer, so the screen finishes cancelled and carries an exception
    // with the distance error code.
    intent.putExtra("storeAddress", "Nowhere");
    android.app.Activity lost = locate(intent, 31.001, 121.0);
    JsSide.waitFor(lost::isFinishing);
    assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(lost).getResultCode());
    com.norlezo.amap.AMapException error = (com.norlezo.amap.AMapException) shadowOf(lost).getResultIntent().getSerializableExtra("exception");
    assertEquals("GET_DISTANCE_ERROR", error.getRnCode());
  }
}
