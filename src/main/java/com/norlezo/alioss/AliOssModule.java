/*
 * Gives React Native JavaScript upload, download and cancel calls for objects in an OSS bucket,
 * settling each call's Promise from the SDK's asynchronous completion callbacks. Each public
 * method passes to a private overload with signatureRetry set to true. On a SignatureDoesNotMatch
 * service error, the cached client is dropped and the same request is sent once more with the flag
 * false. The OSS client is built lazily by client() and shared by all later calls. The most recent
 * put and get tasks are kept so cancel can stop them.
 */
package com.norlezo.alioss;

import android.net.Uri;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AliOssModule extends ReactContextBaseJavaModule {
  /**
   * Log tag for every message written by this module.
   */
  private static final String TAG = "alioss";

  /**
   * Codes the JavaScript side receives on rejection: client failures arrive as NETWORK_ERROR and
   * service failures as SYSTEM_ERROR, whatever the constant names say.
   */
  private static final String E_CANCEL_ERROR = "CANCEL_ERROR";
  private static final String E_CLIENT_ERROR = "NETWORK_ERROR";
  private static final String E_SERVER_ERROR = "SYSTEM_ERROR";

  /**
   * Static, so each new module instance overwrites it; client() passes it to both the credential
   * provider and the OSSClient.
   */
  private static ReactContext context;

  /**
   * Null means client() builds a new client on its next call; the signature retry sets it back to
   * null to force that.
   */
  private OSS ossClient;
  /**
   * Only the latest task of each kind is held, so a second download replaces getTask and cancel
   * can no longer reach the first.
   */
  private OSSAsyncTask<GetObjectResult> getTask;
  private OSSAsyncTask<PutObjectResult> putTask;

  public AliOssModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.context = reactContext;
  }

  @Override
  public String getName() {
    return "AliOssModule";
  }

  /**
   * Entry point from JavaScript; the request may be retried at most once after a signature error.
   */
  @ReactMethod
  public void upload(
    final String objectKey,
    final String filePath,
    final String bucketName,
    final String endpoint,
    final String authServerUrl,
    final String contentType,
    final String disposition,
    final Promise promise) {
    this.upload(objectKey, filePath, bucketName, endpoint, authServerUrl, contentType, disposition, true, promise);
  }

  private void upload(
    final String objectKey,
    final String filePath,
    final String bucketName,
    final String endpoint,
    final String authServerUrl,
    final String contentType,
    final String disposition,
    final boolean signatureRetry,
    final Promise promise) {

    ObjectMetadata metadata = new ObjectMetadata();
    metadata.setContentType(contentType);
    // The content type is always set, even when null, while a null disposition leaves that header
    // unset.
    if(disposition != null) {
      metadata.setContentDisposition(disposition);
    }

    // filePath is parsed as a URI string and the request reads the upload body from that Uri, not
    // from a plain file path.
    final Uri uri = Uri.parse(filePath);
    PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uri, metadata);
    // The progress callback only logs bytes sent against the total, at error level; nothing is
    // reported to JavaScript.
    put.setProgressCallback((request, currentSize, totalSize) -> {
      Log.e(TAG, "MultipartUpload - " + currentSize + " " + totalSize);
    });

    OSSCompletedCallback<PutObjectRequest, PutObjectResult> uploadCb = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
      @Override
      public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        // Resolves with true only; no object data or ETag reaches JavaScript.
        promise.resolve(true);
      }

      @Override
      public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
        if (clientException != null) {
          // Cancellation is told apart from other client failures, so JavaScript can separate a
          // user cancel from a network failure.
          if (clientException.isCanceledException()) {
            Log.e(TAG, clientException.getMessage());
            promise.reject(E_CANCEL_ERROR, clientException.getMessage(), clientException);
          } else {
            // Client exception
            promise.reject(E_CLIENT_ERROR, clientException.getMessage(), clientException);
          }
        }

        if (serviceException != null) {
          // Clearing ossClient makes client() build a new client and credential provider, which
          // fetch fresh credentials. The retry passes false, so a second signature error is
          // rejected like any other, and the return stops this failed attempt from rejecting the
          // promise.
          if(signatureRetry && serviceException.getErrorCode().equals("SignatureDoesNotMatch")) {
            Log.e(TAG, "upload signature error, retry");
            ossClient = null;
            upload(objectKey, filePath, bucketName, endpoint, authServerUrl, contentType, disposition, false, promise);
            return;
          }
          Log.e(TAG, "ErrorCode " + serviceException.getErrorCode());
          Log.e(TAG, "RequestId " + serviceException.getRequestId());
          Log.e(TAG, "HostId " + serviceException.getHostId());
          Log.e(TAG, "RawMessage " + serviceException.getRawMessage());
          promise.reject(E_SERVER_ERROR, serviceException.getMessage(), serviceException);
        }
      }
    };

    // The client may be the cached one, so a later call with a different endpoint or auth URL
    // still uses the values the client was first built with.
    OSS client = client(endpoint, authServerUrl);
    // Kept so cancel("upload") can stop this request.
    putTask = client.asyncPutObject(put, uploadCb);
  }

  @ReactMethod
  public void download(
    final String objectKey,
    final String filePath,
    final String bucketName,
    final String endpoint,
    final String authServerUrl,
    final String extensions,
    final Promise promise) {
    // Entry point from JavaScript; like upload, it allows one retry after a signature error.
    this.download(objectKey, filePath, bucketName, endpoint, authServerUrl, extensions, true, promise);
  }

  private void download(
    final String objectKey,
    final String filePath,
    final String bucketName,
    final String endpoint,
    final String authServerUrl,
    final String extensions,
    final boolean signatureRetry,
    final Promise promise) {
    GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
    // The progress listener does nothing; no download progress is reported.
    get.setProgressListener((request, currentSize, totalSize) -> {});
    OSSCompletedCallback<GetObjectRequest, GetObjectResult> downloadCb =
      new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
      @Override
      public void onSuccess(GetObjectRequest request, GetObjectResult result) {
        InputStream inputStream = result.getObjectContent();

        // The object body is copied in 2048-byte chunks until read returns -1.
        byte[] buffer = new byte[2048];
        int len;
        // extensions is appended as-is with no separator, e.g. "/data/x" + ".pdf" gives
        // "/data/x.pdf". Both streams are closed however the copy ends.
        try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(filePath + extensions)) {
          //读取下载的资源内容，并写入文件
          while ((len = inputStream.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, len);
          }
          // Resolves only after the whole stream has been written to the file.
          promise.resolve(true);
        } catch (IOException e) {
          // A read or write failure is reported as SYSTEM_ERROR with an empty message; any partly
          // written file is left in place.
          promise.reject(E_SERVER_ERROR, "", e);
        }
      }

      @Override
      public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
        if (clientException != null) {
          if (clientException.isCanceledException()) {
            Log.d(TAG, clientException.getMessage());
            promise.reject(E_CANCEL_ERROR, clientException.getMessage(), clientException);
          } else {
            // Client exception
            promise.reject(E_CLIENT_ERROR, clientException.getMessage(), clientException);
          }
        }

        if (serviceException != null) {
          if(signatureRetry && serviceException.getErrorCode().equals("SignatureDoesNotMatch")) {
            Log.d(TAG, "download signature error, retry");
            ossClient = null;
            download(objectKey, filePath, bucketName, endpoint, authServerUrl, extensions, false, promise);
            return;
          }
          Log.d(TAG, "ErrorCode " + serviceException.getErrorCode());
          Log.d(TAG, "RequestId " + serviceException.getRequestId());
          Log.d(TAG, "HostId " + serviceException.getHostId());
          Log.d(TAG, "RawMessage " + serviceException.getRawMessage());
          // Unlike upload, the rejection message here is empty; the details are only in the logged
          // fields and the exception.
          promise.reject(E_SERVER_ERROR, "", serviceException);
        }
      }
    };

    OSS client = client(endpoint, authServerUrl);
    // Kept so cancel("download") can stop this request.
    getTask = client.asyncGetObject(get, downloadCb);
  }

  @ReactMethod
  public void cancel(final String type, final Promise promise) {
    Log.d(TAG, "cancel");

    if ("upload".equals(type) && putTask != null) {
      Log.d(TAG, "cancel upload");
      putTask.cancel();
    }
    if ("download".equals(type) && getTask != null) {
      Log.d(TAG, "cancel download");
      getTask.cancel();
    }
    promise.resolve(true);
  }

  /**
   * Returns the cached client when there is one; otherwise the arguments build and cache a new
   * one.
   */
  private OSS client(String endpoint, String authServerUrl) {
    if(this.ossClient != null) {
      return this.ossClient;
    }
    // The provider fetches temporary credentials from authServerUrl, so the SDK signs requests
    // with them rather than with fixed keys.
    OSSAuthCredentialsProvider credential = new OSSAuthCredentialsProvider(this.context, authServerUrl);
    ClientConfiguration config = new ClientConfiguration();
    config.setConnectionTimeout(15 * 1000); // connection timeout in milliseconds
    config.setSocketTimeout(15 * 1000); // socket timeout in milliseconds
    config.setMaxConcurrentRequest(5); // maximum of concurrent requests
    // This is the SDK's own retry on errors, separate from the single signature retry done in the
    // callbacks.
    config.setMaxErrorRetry(2); // retry count
    this.ossClient = new OSSClient(this.context, endpoint, credential, config);
    return this.ossClient;
  }
}
