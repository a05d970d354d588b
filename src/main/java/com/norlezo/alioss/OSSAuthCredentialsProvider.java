/*
 * Supplies temporary OSS credentials by requesting JSON from an auth server URL, sending any
 * cookie the React Native cookie store holds for that URL. getFederationToken opens the
 * connection, lets setConnectionOption add the Cookie header and the connect timeout, then reads
 * and parses the body. A StatusCode field other than 200 becomes a ClientException that carries
 * the server's ErrorCode and ErrorMessage. Every failure, including a bad URL, network errors and
 * missing JSON keys, leaves as a ClientException.
 */
package com.norlezo.alioss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.network.ForwardingCookieHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OSSAuthCredentialsProvider extends OSSFederationCredentialProvider {

  private final ReactContext mContext;
  private final String mAuthServerUrl;

  public OSSAuthCredentialsProvider(ReactContext ctx, String authServerUrl) {
    mAuthServerUrl = authServerUrl;
    mContext = ctx;
  }

  @Override
  public OSSFederationToken getFederationToken() throws ClientException {
    try {
      URL stsUrl = new URL(mAuthServerUrl);
      HttpURLConnection connection = (HttpURLConnection) stsUrl
        .openConnection();

      this.setConnectionOption(connection);

      // The whole body is read as UTF-8. The StatusCode checked next is a field inside the JSON,
      // not the HTTP status.
      String response = IOUtils.readStreamAsString(
        connection.getInputStream(), "utf-8");
      JSONObject json = new JSONObject(response);
      int statusCode = json.getInt("StatusCode");
      if (statusCode != 200) {
        String errorCode = json.getString("ErrorCode");
        String errorMessage = json.getString("ErrorMessage");
        // Thrown inside the try, so the catch below wraps it again as the cause of a new
        // ClientException.
        throw new ClientException("ErrorCode: " + errorCode + "| ErrorMessage: " + errorMessage);
      }
      String accessKeyId = json.getString("AccessKeyId");
      String accessKeySecret = json.getString("AccessKeySecret");
      String token = json.getString("SecurityToken");
      String expiration = json.getString("Expiration");
      // Expiration is passed on as the server's string, unparsed.
      return new OSSFederationToken(accessKeyId, accessKeySecret, token, expiration);
    } catch (Exception e) {
      throw new ClientException(e);
    }
  }

  private void setConnectionOption(HttpURLConnection connection) throws URISyntaxException, IOException {
    ForwardingCookieHandler cookieHandler = new ForwardingCookieHandler(mContext);
    // The cookie handler returns request headers for this URL; an empty map is passed as the
    // existing headers.
    Map<String, List<String>> cookieHeaders = cookieHandler.get(new URI(mAuthServerUrl), new HashMap<String, List<String>>());

    List<String> cookies = cookieHeaders.get("Cookie");
    if (cookies != null) {
      // Only the first entry of the Cookie list is sent.
      connection.setRequestProperty("Cookie", cookies.get(0));
    }

    // Only a connect timeout is set, ten seconds.
    connection.setConnectTimeout(10 * 1000);
  }

}
