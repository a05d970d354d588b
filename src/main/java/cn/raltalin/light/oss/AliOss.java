/*
 * Bridges uploads and downloads of Alibaba Cloud OSS objects to React Native, settling one promise
 * per transfer and emitting progress events through EventSender. One OSS client is built lazily
 * from the first endpoint and auth server passed in, and it is reused by later calls until a
 * signature mismatch clears it. Each public transfer first runs with retry allowed; if the service
 * answers SignatureDoesNotMatch, the client is dropped and the same transfer runs once more with
 * retry off, reusing the same promise. The most recently started upload and download tasks are
 * kept so that cancel can stop them.
 */
package cn.raltalin.light.oss;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import cn.raltalin.light.util.event.EventSender;
import cn.raltalin.light.util.logger.Logger;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AliOss extends ReactContextBaseJavaModule {
  private static final String TAG = "alioss";

  /**
   * These codes go to promise.reject: a client-side failure is reported as NETWORK_ERROR and a
   * service-side failure as SYSTEM_ERROR.
   */
  private static final String E_CLIENT_ERROR = "NETWORK_ERROR";
  private static final String E_SERVER_ERROR = "SYSTEM_ERROR";
  private static final String E_CANCEL_ERROR = "CANCEL_ERROR";

  @SuppressLint("StaticFieldLeak")
  private static ReactContext context;

  /**
   * The cached client is null until its first use and again after a signature mismatch.
   */
  private OSS ossClient;

  /**
   * Only the latest task of each kind is kept; starting a new transfer replaces the reference, so
   * cancel reaches only that task.
   */
  private OSSAsyncTask<PutObjectResult> putTask;
  private OSSAsyncTask<GetObjectResult> getTask;

  public AliOss(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
  }

  private OSS client(String endpoint, String authServer) {
    // When a client is cached, the endpoint and authServer arguments are ignored; they take effect
    // only when a new client is built.
    if (ossClient != null) return ossClient;
    ossClient = new AliOssUtil().client(context, endpoint, authServer);
    return ossClient;
  }

  @ReactMethod
  public void upload(String path, String file, String bucket, String endpoint, String authServer, String contentType, String contentDisposition, Promise promise) {
    // This is the entry point from script; the first attempt may retry once on a signature error.
    this.upload(path, file, bucket, endpoint, authServer, contentType, contentDisposition, true, promise);
  }

  private void upload(String path, String file, String bucket, String endpoint, String authServer, String contentType, String contentDisposition, boolean signErrRetry, Promise promise) {
    Logger.d(TAG, "start upload %s, %s, %s, %s, %s", path, file, bucket, endpoint, authServer);
    ObjectMetadata meta = new ObjectMetadata();
    meta.setContentType(contentType);
    // Content disposition is set only when it is given, while the content type is passed through
    // as received.
    if(contentDisposition != null) {
      meta.setContentDisposition(contentDisposition);
    }

    // Uploads the local file named by file to the object key path in bucket.
    PutObjectRequest put = new PutObjectRequest(bucket, path, file, meta);
    put.setProgressCallback((request, currentSize, totalSize) -> {
      Logger.d(TAG, "MultipartUpload - " + currentSize + " " + totalSize);
      WritableMap params = Arguments.createMap();
      // Sizes are sent as doubles because WritableMap has no long setter. For example, 512 of 2048
      // bytes gives bytes 512.0 and totalBytes 2048.0.
      params.putDouble("bytes", currentSize);
      params.putDouble("totalBytes", totalSize);
      EventSender.emit(context, "alioss-upload-progress", params);
    });

    OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
      @Override
      public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        Logger.d(TAG, result.getServerCallbackReturnBody());
        promise.resolve(true);
      }

      @Override
      public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serverException) {
        if (clientException != null) {
          if (clientException.isCanceledException()) {
            Logger.d(TAG, clientException.getMessage());
            promise.reject(E_CANCEL_ERROR, clientException.getMessage(), clientException);
          } else {
            Logger.e(TAG, clientException);
            promise.reject(E_CLIENT_ERROR, clientException.getMessage(), clientException);
          }
        }
        if (serverException != null) {
          // Only the first attempt retries. The retry passes false, so a second
          // SignatureDoesNotMatch falls through and rejects. Clearing ossClient makes client()
          // build a new client from the same endpoint and auth server.
          if (signErrRetry && serverException.getErrorCode().equals("SignatureDoesNotMatch")) {
            Logger.d(TAG, "upload signature error, retry");
            ossClient = null;
            upload(path, file, bucket, endpoint, authServer, contentType, contentDisposition, false, promise);
            // Returning here leaves the promise to the retried call instead of rejecting it now.
            return;
          }

          Logger.d(TAG, "ErrorCode " + serverException.getErrorCode());
          Logger.d(TAG, "RequestId " + serverException.getRequestId());
          Logger.d(TAG, "HostId " + serverException.getHostId());
          Logger.d(TAG, "RawMessage " + serverException.getRawMessage());
          Logger.e(TAG, serverException);
          promise.reject(E_SERVER_ERROR, serverException.getMessage(), serverException);
        }
      }
    };

    OSS client = client(endpoint, authServer);
    // The task is kept for cancel; the promise settles later inside the callback.
    putTask = client.asyncPutObject(put, callback);
  }

  @ReactMethod
  public void download(String path, String file, String bucket, String endpoint, String authServer, String ext, Promise promise) {
    this.download(path, file, bucket, endpoint, authServer, ext, true, promise);
  }

  private void download(String path, String file, String bucket, String endpoint, String authServer, String ext, boolean signErrRetry, Promise promise) {
    Logger.d(TAG, "start download %s, %s, %s, %s, %s", path, file, bucket, endpoint, authServer);
    // Fetches object path from bucket; the data is written to local storage in onSuccess.
    GetObjectRequest get = new GetObjectRequest(bucket, path);
    get.setProgressListener((request, currentSize, totalSize) -> {
      WritableMap params = Arguments.createMap();
      // The keys differ from the upload event: here totalBytes is the number of bytes received so
      // far and totalBytesExpected is the object size.
      params.putDouble("totalBytes", currentSize);
      params.putDouble("totalBytesExpected", totalSize);
      EventSender.emit(context, "alioss-download-progress", params);
    });

    OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
      @Override
      public void onSuccess(GetObjectRequest request, GetObjectResult result) {
        Logger.d(TAG, result.getContentLength());
        InputStream inputStream = result.getObjectContent();

        byte[] buffer = new byte[2048];
        int len;

        // The path is file and ext joined as strings, e.g. "/data/a" + ".pdf" gives
        // "/data/a.pdf". An existing file there is overwritten. Both streams are closed however
        // the copy ends.
        try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(file + ext)) {
          // Copies the body in chunks of up to 2048 bytes until read returns -1 at the end of the
          // stream.
          while ((len = inputStream.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, len);
          }

          promise.resolve(true);
        } catch (IOException e) {
          Logger.e(TAG, e);
          // A local read or write failure is rejected with the service error code and an empty
          // message.
          promise.reject(E_SERVER_ERROR, "", e);
        }
      }

      @Override
      public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
        if (clientException != null) {
          if (clientException.isCanceledException()) {
            Logger.d(TAG, clientException.getMessage());
            promise.reject(E_CANCEL_ERROR, clientException.getMessage(), clientException);
          } else {
            Logger.e(TAG, clientException);
            promise.reject(E_CLIENT_ERROR, clientException.getMessage(), clientException);
          }
        }
        if (serviceException != null) {
           // The single retry works the same way as in upload: the client is rebuilt and the retry
           // flag is turned off.
           if(signErrRetry && serviceException.getErrorCode().equals("SignatureDoesNotMatch")) {
             Logger.d(TAG, "download signature error, retry");
             ossClient = null;
             download(path, file, bucket, endpoint, authServer, ext, false, promise);
             return;
           }

           Logger.d(TAG, "ErrorCode " + serviceException.getErrorCode());
           Logger.d(TAG, "RequestId " + serviceException.getRequestId());
           Logger.d(TAG, "HostId " + serviceException.getHostId());
           Logger.d(TAG, "RawMessage " + serviceException.getRawMessage());
           Logger.e(TAG, serviceException);
           // The service failure is rejected with an empty message; the details appear only in the
           // log.
           promise.reject(E_SERVER_ERROR, "", serviceException);
        }
      }
    };

    OSS client = client(endpoint, authServer);
    getTask = client.asyncGetObject(get, callback);
  }

  @ReactMethod
  public void cancel(String type, Promise promise) {
    Logger.d(TAG, "cancel");
    // A type other than "upload" or "download", or a kind with no started task, cancels nothing,
    // yet the promise still resolves true. A cancelled transfer then rejects its own promise with
    // CANCEL_ERROR.
    if ("upload".equals(type) && putTask != null) {
      Logger.d(TAG, "cancel upload");
      putTask.cancel();
    }
    if ("download".equals(type) && getTask != null) {
      Logger.d(TAG, "cancel download");
      getTask.cancel();
    }
    promise.resolve(true);
  }

  @NonNull
  @Override
  public String getName() {
    return "AliOss";
  }
}
