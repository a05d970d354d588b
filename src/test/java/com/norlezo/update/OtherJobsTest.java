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
import com.norlezo.MainApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

  private static byte[] bundleZip() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("android/index.android.bundle"));
      zip.write(("var app = 1;\n".repeat(200)).getBytes());
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }

  private static String md5(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private File download(JsSide js, String url, String ver, String md5) throws Exception {
    js.call("UpdateModule", "update", url, ver, md5);
    Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
    File bundle = new File(app.getExternalFilesDir("Bundles"), MainApplication.getVersion() + "/" + ver + "/android/index.android.bundle");
    File download = new File(app.getExternalFilesDir("Bundles"), ver + ".download");
    for (int i = 0; i < 500 && !bundle.exists() && (i < 20 || download.exists()); i++) {
      Thread.sleep(10);
      JsSide.idle();
    }
    Thread.sleep(100);
    JsSide.idle();
    return bundle;
  }

  @Test
  public void updateDownloadsChecksUnzipsAndReloads() throws Exception {
    byte[] zip = bundleZip();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/b.zip", exchange -> {
      exchange.sendResponseHeaders(200, zip.length);
      exchange.getResponseBody().write(zip);
      exchange.close();
    });
    server.start();
    try {
      JsSide js = JsSide.start();
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.zip";
      assertFalse(download(js, url, "1.0.2", "0123456789abcdef0123456789abcdef").exists());
      File bundle = download(js, url, "1.0.1", md5(zip));
      assertTrue(bundle.isFile());
      assertEquals("1.0.1", js.call("UpdateModule", "checkNew", "1.0.0").value);
      assertEquals("", js.call("UpdateModule", "checkNew", "1.0.1").value);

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
    assertEquals(true, js.call("LaunchMarket", "launchMarket", "https://example.com/app.apk").value);
    assertEquals("https://example.com/app.apk", shadowOf(js.activity()).getNextStartedActivity().getData().toString());

    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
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
    assertEquals("content", view.getData().getScheme());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertNull(ShadowToast.getTextOfLatestToast());
    assertEquals("ok", js.call("VideoUtilModule", "open", video.getAbsolutePath()).value);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("视频播放失败"));
  }
}
