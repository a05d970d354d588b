/*
 * Builds an Alibaba Cloud OSS client for the given endpoint. Its credentials come from an STS URL
 * through OSSAuthCredentialsProvider, and its network settings are fixed.
 */
package cn.raltalin.light.oss

import cn.raltalin.light.util.logger.Logger

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.facebook.react.bridge.ReactContext

class AliOssUtil {
  private val tag = "alioss"

  public fun client(context: ReactContext, ossEndpoint: String, ossStsUrl: String): OSS {
    Logger.d(tag, "create client", ossEndpoint, ossStsUrl)

    val provider: OSSCredentialProvider = OSSAuthCredentialsProvider(ossStsUrl)
    val conf = ClientConfiguration()
    // 15 * 1000 = 15000 ms, so connecting and socket reads each time out after 15 seconds.
    conf.connectionTimeout = 15 * 1000
    conf.socketTimeout = 15 * 1000
    // At most 5 requests run at once, and a failed request is retried up to 2 times.
    conf.maxConcurrentRequest = 5
    conf.maxErrorRetry = 2

    return OSSClient(context, ossEndpoint, provider, conf)
  }
}
