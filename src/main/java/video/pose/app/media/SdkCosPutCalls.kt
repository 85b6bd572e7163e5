/*
 * Each call builds a separate COS client over HTTPS to the scope's host, with redirects off and
 * fail-fast retries, and authenticates it with the scope's session credentials. The returned call
 * runs the put synchronously and reports its HTTP code, and its cancel reaches the same request.
 */
package video.pose.app.media

import android.content.Context
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.CosXmlSimpleService
import com.tencent.qcloud.core.auth.QCloudCredentialProvider
import com.tencent.qcloud.core.auth.QCloudCredentials
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import com.tencent.qcloud.core.task.RetryStrategy
import video.pose.core.cloud.CosOriginalWriteScope

/**
 * The production [CosPutCalls]: each call puts one original through the COS SDK with the write
 * scope's temporary credentials, refusing to overwrite and declaring the content's SHA-256.
 */
class SdkCosPutCalls(private val context: Context) : CosPutCalls {
    override fun create(scope: CosOriginalWriteScope, objectKey: String, bytes: ByteArray, sha256Hex: String): CosPutCall {
        val config = CosXmlServiceConfig.Builder()
            .setRegion(scope.region)
            .isHttps(true)
            .setRedirectEnable(false)
            .setDebuggable(false)
            .setRetryStrategy(RetryStrategy.FAIL_FAST)
            .setHost(scope.host)
            .builder()
        // Each request is signed with the scope's fixed temporary key and token. Nothing here
        // renews them, so a put made after expiresAtEpochMs carries credentials that have already
        // lapsed.
        val service = CosXmlSimpleService(context, config, object : QCloudCredentialProvider {
            // Valid from a minute ago until the scope expires.
            override fun getCredentials(): QCloudCredentials = SessionQCloudCredentials(
                scope.tmpSecretId, scope.tmpSecretKey, scope.sessionToken,
                System.currentTimeMillis() / 1000L - 60L, scope.expiresAtEpochMs / 1000L,
            )

            override fun refresh() = Unit
        })
        // The forbid-overwrite header makes the put refuse an existing key. The checksum is sent
        // as object metadata, so it is stored with the object.
        val request = FencedPutObjectRequest(scope.bucket, objectKey, bytes).apply {
            setRequestHeaders(CosOriginalObjectStore.FORBID_OVERWRITE_HEADER, "true")
            setXCOSMeta(CosOriginalObjectStore.SHA256_META_HEADER, sha256Hex)
        }
        return object : CosPutCall {
            override fun execute(): Int = service.putObject(request).httpCode
            override fun cancel() = request.cancel()
        }
    }
}
