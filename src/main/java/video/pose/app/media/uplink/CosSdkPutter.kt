/*
 * Uploads sync items to a COS bucket, one per put call, through a service built once in init from
 * the request's target and its fixed temporary credentials. The init turns off the SDK's reporting
 * and sets the connection rules: region and optional host, HTTPS with certificate checks, no
 * domain switching or redirects, and fail-fast retry. put checks that the key stays under the
 * target prefix, attaches the SHA-256 as metadata and maps the response or exception into a
 * CosPutResult. Error text goes through CosScrub with the request before it is stored.
 */
package video.pose.app.media.uplink

import android.content.Context
import com.tencent.cos.xml.CosXmlBaseService
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.CosXmlSimpleService
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.model.`object`.PutObjectRequest
import com.tencent.qcloud.core.auth.QCloudCredentialProvider
import com.tencent.qcloud.core.auth.QCloudCredentials
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import com.tencent.qcloud.core.task.RetryStrategy
import com.tencent.qcloud.track.QCloudTrackService

/** Real [CosObjectPutter] over the Tencent COS SDK [CosXmlSimpleService.putObject]. */
class CosSdkPutter(
    context: Context,
    private val request: CosSyncRequest,
) : CosObjectPutter {

    private val service: CosXmlSimpleService

    init {
        // Keep the bundled SDK from sending its own analytics reports.
        CosXmlBaseService.IS_CLOSE_REPORT = true
        // runCatching keeps a failure in the tracking service from aborting construction of the
        // putter.
        runCatching {
            QCloudTrackService.getInstance().setIsCloseReport(true)
        }

        val target = request.target
        val configBuilder = CosXmlServiceConfig.Builder()
            .setRegion(target.region)
            .isHttps(true)
            .setVerifySSLEnable(true)
            .setDomainSwitch(false)
            .setRedirectEnable(false) // no following redirects off the resolved host
            .setDebuggable(false) // keep request/response headers out of logcat
            .setConnectionTimeout(CONNECT_TIMEOUT_MS)
            .setSocketTimeout(SOCKET_TIMEOUT_MS)
            .setRetryStrategy(RetryStrategy.FAIL_FAST)
        // A host override is set only when the target names one.
        target.host?.let { configBuilder.setHost(it) }
        val config = configBuilder.builder()

        val creds = request.credentials
        val provider = object : QCloudCredentialProvider {
            override fun getCredentials(): QCloudCredentials {
                // Seconds are derived by integer division, so 90_500 ms becomes 90 s. The expiry
                // is truncated the same way.
                val nowSec = System.currentTimeMillis() / 1000L
                // Valid from a minute ago until the temporary grant expires.
                return SessionQCloudCredentials(
                    creds.tmpSecretId,
                    creds.tmpSecretKey,
                    creds.sessionToken,
                    nowSec - 60L,
                    creds.expiresAtEpochMs / 1000L,
                )
            }

            override fun refresh() = Unit // credentials are fixed for this putter
        }
        // The application context keeps the service from holding on to a shorter-lived context.
        service = CosXmlSimpleService(context.applicationContext, config, provider)
    }

    override fun put(item: CosSyncItem): CosPutResult {
        // Client-side anti-traversal guard.
        CosKeys.requireWithin(request.target.keyPrefix, item.key)
        return try {
            val putRequest = PutObjectRequest(request.target.bucket, item.key, item.file.path)
            // Declare the content's SHA-256 as object metadata; the upload counts as verified only
            // when the response carries a non-empty x-cos-hash-crc64ecma header.
            putRequest.setXCOSMeta("x-cos-meta-sha256", item.sha256Hex)
            // Blocks until the upload completes. Failures arrive as the two exception types caught
            // below.
            val result = service.putObject(putRequest)
            // A missing header, or a failure while reading it, gives false rather than failing an
            // upload that otherwise succeeded.
            val verified = runCatching { result.getHeader("x-cos-hash-crc64ecma") }
                .getOrNull()
                ?.isNotEmpty() == true
            // A non-2xx code returned without an exception is reported as failed but never
            // retryable.
            CosPutResult(
                ok = result.httpCode in 200..299,
                httpStatus = result.httpCode,
                retryable = false,
                authRefused = false,
                error = null,
                crc64Present = verified,
            )
        } catch (e: CosXmlServiceException) {
            // For example, 503, 408 and 429 are retryable, 401 and 403 are auth refusals, and 404
            // is neither.
            val status = e.statusCode
            CosPutResult(
                ok = false,
                httpStatus = status,
                retryable = status >= 500 || status == 408 || status == 429,
                authRefused = status == 401 || status == 403,
                error = CosScrub.scrub("${e.errorCode ?: "service"}: ${e.errorMessage ?: ""}", request),
                crc64Present = false,
            )
        } catch (e: CosXmlClientException) {
            // Client-side failures carry no HTTP status and are always marked retryable.
            CosPutResult(
                ok = false,
                httpStatus = null,
                retryable = true,
                authRefused = false,
                error = CosScrub.scrub("client ${e.errorCode}: ${e.message}", request),
                crc64Present = false,
            )
        }
    }

    private companion object {
        /**
         * Timeouts in milliseconds: 15 s to connect, 30 s per socket read or write.
         */
        const val CONNECT_TIMEOUT_MS = 15_000
        const val SOCKET_TIMEOUT_MS = 30_000
    }
}
