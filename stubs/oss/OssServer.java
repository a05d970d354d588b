/*
 * Stand-in for Alibaba Cloud OSS and its STS credentials URL (not the real service, which can't
 * be had here): a small OSS-compatible object server on a port of this machine. It issues
 * temporary credentials at /sts, keeps PUT objects on disk, answers GET with them, checks each
 * request's OSS signature against the credentials it issued, and answers errors with OSS's XML.
 *
 * Start: java stubs/oss/OssServer.java <port> <folder>   (endpoint http://127.0.0.1:<port>,
 * STS URL http://127.0.0.1:<port>/sts)
 */
package oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssServer {
  private final HttpServer http;
  private final File folder;
  /** Issued access key id -> {secret, security token}. */
  private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  /** While set, /sts refuses to issue credentials, as STS does for a caller it doesn't trust. */
  public volatile boolean refuseCredentials;
  /** The Cookie header of the latest credentials request, or null. */
  public volatile String lastStsCookie;

  public OssServer(int port, File folder) throws IOException {
    this.folder = folder;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
  }

  public static void main(String[] args) throws IOException {
    OssServer server = new OssServer(Integer.parseInt(args[0]), new File(args[1]));
    server.start();
    System.out.println("OSS endpoint " + server.endpoint() + ", STS URL " + server.stsUrl());
  }

  public void start() {
    http.start();
  }

  public void stop() {
    http.stop(0);
  }

  public String endpoint() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public String stsUrl() {
    return endpoint() + "/sts";
  }

  /** Stops accepting every credential issued so far, as when they are revoked or expire. */
  public void revokeCredentials() {
    credentials.clear();
  }

  private String token(int bytes) {
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
      String path = exchange.getRequestURI().getRawPath();
      if (path.equals("/sts")) {
        issue(exchange);
        return;
      }
      String[] parts = path.substring(1).split("/", 2);
      if (parts.length < 2 || parts[1].isEmpty()) {
        error(exchange, 400, "InvalidArgument", "Bucket and object key are required.");
        return;
      }
      String bucket = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
      String key = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
      String denied = checkSignature(exchange, "/" + bucket + "/" + key);
      if (denied != null) {
        error(exchange, 403, "SignatureDoesNotMatch", denied);
        return;
      }
      File object = new File(new File(folder, bucket), key);
      File meta = new File(object.getPath() + ".meta");
      switch (exchange.getRequestMethod()) {
        case "PUT":
          object.getParentFile().mkdirs();
          byte[] body = exchange.getRequestBody().readAllBytes();
          Files.write(object.toPath(), body);
          String type = exchange.getRequestHeaders().getFirst("Content-Type");
          String disposition = exchange.getRequestHeaders().getFirst("Content-Disposition");
          // Only Content-Type and Content-Disposition are kept and returned; OSS also stores
          // x-oss-meta-* user metadata and returns it on GET.
          Files.writeString(meta.toPath(), (type == null ? "" : type) + "\n" + (disposition == null ? "" : disposition));
          exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
          reply(exchange, 200, null, new byte[0]);
          break;
        case "GET":
          if (!object.isFile()) {
            error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
            return;
          }
          byte[] data = Files.readAllBytes(object.toPath());
          String[] stored = Files.readString(meta.toPath()).split("\n", -1);
          if (!stored[1].isEmpty()) {
            exchange.getResponseHeaders().set("Content-Disposition", stored[1]);
          }
          exchange.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
          reply(exchange, 200, stored[0].isEmpty() ? "application/octet-stream" : stored[0], data);
          break;
        // Only PUT and GET are served, so HEAD, DELETE and other object operations get 405 here,
        // unlike OSS, which supports them.
        default:
          error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void issue(HttpExchange exchange) throws IOException {
    lastStsCookie = exchange.getRequestHeaders().getFirst("Cookie");
    if (refuseCredentials) {
      String json = "{\"StatusCode\":403,\"ErrorCode\":\"AccessDenied\",\"ErrorMessage\":\"You are not allowed to assume this role.\"}";
      reply(exchange, 403, "application/json", json.getBytes(StandardCharsets.UTF_8));
      return;
    }
    String id = "STS." + token(12);
    String secret = token(24);
    String securityToken = token(48);
    credentials.put(id, new String[] {secret, securityToken});
    // The Expiration advertised here is never enforced: an issued key keeps working until
    // revokeCredentials, whereas real STS credentials stop being accepted once they expire.
    String json = "{\"StatusCode\":200,\"AccessKeyId\":\"" + id + "\",\"AccessKeySecret\":\"" + secret
        + "\",\"SecurityToken\":\"" + securityToken + "\",\"Expiration\":\"" + Instant.now().plusSeconds(3600).truncatedTo(java.time.temporal.ChronoUnit.SECONDS) + "\"}";
    reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
  }

  /** Null when the request is signed with an issued credential, else why not. */
  private String checkSignature(HttpExchange exchange, String resource) throws Exception {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !authorization.startsWith("OSS ") || !authorization.contains(":")) {
      return "The request signature is missing.";
    }
    String id = authorization.substring(4, authorization.lastIndexOf(':'));
    String[] issued = credentials.get(id);
    if (issued == null) {
      return "The OSS access key id " + id + " is not accepted.";
    }
    if (!issued[1].equals(exchange.getRequestHeaders().getFirst("x-oss-security-token"))) {
      return "The security token does not match the access key id.";
    }
    StringBuilder toSign = new StringBuilder(exchange.getRequestMethod()).append('\n');
    // Date is signed but its age is never checked, unlike OSS, which rejects a request whose Date
    // is more than 15 minutes off the server's clock.
    for (String name : new String[] {"Content-MD5", "Content-Type", "Date"}) {
      String value = exchange.getRequestHeaders().getFirst(name);
      toSign.append(value == null ? "" : value.trim()).append('\n');
    }
    Map<String, String> ossHeaders = new TreeMap<>();
    for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
      String name = header.getKey().toLowerCase();
      if (name.startsWith("x-oss-")) {
        ossHeaders.put(name, header.getValue().get(0).trim());
      }
    }
    ossHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
    // The resource is only bucket and key, with the query string ignored; OSS also signs
    // sub-resources such as ?acl in the canonicalized resource.
    toSign.append(resource);
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(issued[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
    return expected.equals(authorization.substring(authorization.lastIndexOf(':') + 1)) ? null
        : "The request signature we calculated does not match the signature you provided.";
  }

  private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
    exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
    String requestId = exchange.getResponseHeaders().getFirst("x-oss-request-id");
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
        + message + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>"
        + exchange.getLocalAddress().getHostString() + "</HostId>\n</Error>\n";
    reply(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
  }

  private void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    if (type != null) {
      exchange.getResponseHeaders().set("Content-Type", type);
    }
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String md5(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
      hex.append(String.format("%02X", b));
    }
    return hex.toString();
  }
}
