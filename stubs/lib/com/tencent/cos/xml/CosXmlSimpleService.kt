/*
 * Stand-in for the Tencent COS SDK (not served here). It keeps the objects on this machine's
 * disk, under the directory named by the system property `pose.cos.dir` (else the app's files
 * directory, `cos-standin/`), as <bucket>/<key>. A put checks the session credentials (refreshing
 * them once when they are expired), honours `x-cos-forbid-overwrite`, streams the request body and
 * answers with the object's CRC-64/ECMA in `x-cos-hash-crc64ecma`. Only the calls the app makes.
 */
package com.tencent.cos.xml

import android.content.Context
import com.tencent.cos.xml.common.ClientErrorCode
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.model.`object`.PutObjectRequest
import com.tencent.cos.xml.model.`object`.PutObjectResult
import com.tencent.qcloud.core.auth.QCloudCredentialProvider
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import com.tencent.qcloud.core.http.HttpTask
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okio.Buffer

/**
 * The SDK sends a put over HTTP to the bucket's endpoint. This class never reads config, so
 * region, host and https have no effect. Of the request headers it reads only
 * x-cos-forbid-overwrite and ignores all others, x-cos-meta-* ones included. Only
 * SessionQCloudCredentials that are within their time window count as valid. Any other credential
 * type fails with 403 after one refresh.
 */
class CosXmlSimpleService(
    context: Context,
    private val config: CosXmlServiceConfig,
    private val credentials: QCloudCredentialProvider,
) : CosXmlBaseService() {
    private val root = System.getProperty("pose.cos.dir")?.let(::File) ?: File(context.filesDir, "cos-standin")

    @Throws(CosXmlClientException::class, CosXmlServiceException::class)
    fun putObject(request: PutObjectRequest): PutObjectResult {
        if (!valid(credentials.getCredentials())) {
            credentials.refresh()
            if (!valid(credentials.getCredentials())) throw CosXmlServiceException(403, "ExpiredToken", "credentials expired")
        }
        val segments = request.cosPath.split('/')
        if (request.bucket.isEmpty() || '/' in request.bucket ||
            segments.any { it.isEmpty() || it == "." || it == ".." }) {
            throw CosXmlClientException(ClientErrorCode.INVALID_ARGUMENT.code, "bad bucket or key")
        }
        val task = HttpTask<PutObjectResult>()
        request.setTask(task)
        val body = Buffer()
        try {
            request.getRequestBody().body().writeTo(body)
        } catch (e: IOException) {
            val code = if (task.isCanceled) ClientErrorCode.USER_CANCELLED else ClientErrorCode.IO_ERROR
            throw CosXmlClientException(code.code, e.message, e)
        }
        if (task.isCanceled) throw CosXmlClientException(ClientErrorCode.USER_CANCELLED.code, "cancelled")
        val bytes = body.readByteArray()
        val target = File(File(root, request.bucket), request.cosPath)
        synchronized(LOCK) {
            if (target.exists() && request.headers["x-cos-forbid-overwrite"] == "true") {
                throw CosXmlServiceException(409, "FileAlreadyExists", "the object already exists")
            }
            try {
                target.parentFile?.mkdirs()
                val tmp = File(target.path + ".part")
                tmp.writeBytes(bytes)
                if (!tmp.renameTo(target)) throw IOException("cannot store the object")
            } catch (e: IOException) {
                throw CosXmlClientException(ClientErrorCode.IO_ERROR.code, e.message, e)
            }
        }
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        return PutObjectResult(200, mapOf("x-cos-hash-crc64ecma" to crc64(bytes).toULong().toString(), "ETag" to "\"$md5\""))
    }

    private fun valid(c: Any?) = c is SessionQCloudCredentials && c.isValid()

    private companion object {
        val LOCK = Any()
        val TABLE = LongArray(256) { i ->
            (0 until 8).fold(i.toLong()) { c, _ -> if (c and 1L != 0L) (c ushr 1) xor -0x3693a86a2878f0beL else c ushr 1 }
        }

        fun crc64(bytes: ByteArray): Long =
            bytes.fold(-1L) { crc, b -> TABLE[((crc xor b.toLong()) and 0xff).toInt()] xor (crc ushr 8) }.inv()
    }
}
