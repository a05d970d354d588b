/*
 * Runs the AliOss and AliOssModule JS modules against a local OssServer that stores objects in a
 * temporary directory. Each call passes the server's endpoint and STS URL. roundTrip uploads a
 * file, compares the stored bytes and metadata, then downloads the object and compares again. The
 * tests also cover the error codes for a missing object, revoked or refused credentials, a
 * cancelled upload and a stopped server. A fresh server and JS side are started before every test,
 * and the server is stopped after it.
 */
package cn.raltalin.light.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import com.norlezo.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import oss.OssServer;

@RunWith(RobolectricTestRunner.class)
public class OssJobsTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private OssServer server;
  private File store;
  private JsSide js;

  @Before
  public void startServer() throws Exception {
    store = Files.createTempDirectory("oss").toFile();
    // Port 0, so the address is read back through endpoint() and stsUrl() rather than fixed.
    server = new OssServer(0, store);
    server.start();
    js = JsSide.start();
    js.call("EventSender", "ready");
  }

  @After
  public void stopServer() {
    // Also runs after aServerThatIsDownRejectsWithNetworkError has already stopped the server
    // itself.
    server.stop();
  }

  private File randomFile(String name, int size) throws Exception {
    byte[] data = new byte[size];
    // Seeded with the size, so the content is the same from run to run.
    new Random(size).nextBytes(data);
    File file = new File(app.getFilesDir(), name);
    Files.write(file.toPath(), data);
    return file;
  }

  /** Upload (of the file's path, or of its file: URI), then download, through one module. */
  private File roundTrip(String module, String scheme) throws Exception {
    File source = randomFile("a.bin", 300_000);
    JsSide.Settled up = js.call(module, "upload", "docs/a.bin", scheme + source.getAbsolutePath(), "bucket",
        server.endpoint(), server.stsUrl(), "application/pdf", "attachment; filename=a.pdf");
    assertEquals(true, up.await(20).value);
    assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(store, "bucket/docs/a.bin").toPath()));
    // The server's ".meta" file holds the content type and the disposition, joined by a newline.
    assertEquals("application/pdf\nattachment; filename=a.pdf", Files.readString(new File(store, "bucket/docs/a.bin.meta").toPath()));

    File target = new File(app.getFilesDir(), "copy");
    JsSide.Settled down = js.call(module, "download", "docs/a.bin", target.getAbsolutePath(), "bucket",
        server.endpoint(), server.stsUrl(), ".bin");
    assertEquals(true, down.await(20).value);
    assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(target.getPath() + ".bin").toPath()));
    return source;
  }

  @Test
  @SuppressWarnings("unchecked")
  public void aliOssMovesFilesRetriesRefusedCredentialsAndCancels() throws Exception {
    File source = roundTrip("AliOss", "");
    // The last progress event must report the whole 300000 bytes as sent.
    Map<String, Object> last = (Map<String, Object>) js.events("alioss-upload-progress").get(js.events("alioss-upload-progress").size() - 1).data;
    assertEquals(300_000.0, last.get("totalBytes"));
    assertEquals(300_000.0, last.get("bytes"));
    assertTrue(!js.events("alioss-download-progress").isEmpty());

    // A key the server does not hold makes the download settle with SYSTEM_ERROR.
    assertEquals("SYSTEM_ERROR", js.call("AliOss", "download", "docs/none.bin", source.getPath(), "bucket",
        server.endpoint(), server.stsUrl(), ".bin").await(20).code);

    // Once the credentials are revoked, the upload still succeeds, which means the module fetches
    // new ones from the STS URL.
    server.revokeCredentials();
    assertEquals(true, js.call("AliOss", "upload", "docs/b.bin", source.getAbsolutePath(), "bucket",
        server.endpoint(), server.stsUrl(), "application/octet-stream", null).await(20).value);
    assertTrue(new File(store, "bucket/docs/b.bin").isFile());

    File large = new File(app.getFilesDir(), "large.bin");
    try (RandomAccessFile out = new RandomAccessFile(large, "rw")) {
      // A 200 MiB sparse file keeps the upload running long enough for the cancel to hit it
      // mid-transfer.
      out.setLength(200L * 1024 * 1024);
    }
    JsSide.Settled big = js.call("AliOss", "upload", "docs/large.bin", large.getAbsolutePath(), "bucket",
        server.endpoint(), server.stsUrl(), "application/octet-stream", null);
    js.call("AliOss", "cancel", "upload");
    assertEquals("CANCEL_ERROR", big.await(30).code);
  }

  @Test
  public void aliOssModuleMovesFilesAndSendsTheStsCookie() throws Exception {
    // The cookie set for the STS URL must be sent along with the credentials request.
    CookieManager.getInstance().setCookie(server.stsUrl(), "session=abc");
    roundTrip("AliOssModule", "file://");
    assertEquals("session=abc", server.lastStsCookie);
    assertEquals("SYSTEM_ERROR", js.call("AliOssModule", "download", "docs/none.bin", "/tmp/x", "bucket",
        server.endpoint(), server.stsUrl(), ".bin").await(20).code);

    // With renewal refused as well as revoked, the module cannot recover, and the wait is longer
    // to allow for its retries.
    server.refuseCredentials = true;
    server.revokeCredentials();
    assertEquals("NETWORK_ERROR", js.call("AliOssModule", "download", "docs/a.bin", "/tmp/x", "bucket",
        server.endpoint(), server.stsUrl(), ".bin").await(60).code);
  }

  @Test
  public void aServerThatIsDownRejectsWithNetworkError() throws Exception {
    // The endpoint is read before stopping; the STS URL is built from it, so both point at the
    // closed port.
    String endpoint = server.endpoint();
    server.stop();
    File source = randomFile("c.bin", 1000);
    assertEquals("NETWORK_ERROR", js.call("AliOss", "upload", "c.bin", source.getAbsolutePath(), "bucket",
        endpoint, endpoint + "/sts", "application/octet-stream", null).await(60).code);
  }
}
