/* Stand-in for the Tencent COS SDK (not served here): a put of one object from a file or bytes. */
package com.tencent.cos.xml.model.`object`

import com.tencent.qcloud.core.http.HttpTask
import com.tencent.qcloud.core.http.RequestBodySerializer
import java.io.File
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

open class PutObjectRequest private constructor(
    val bucket: String,
    val cosPath: String,
    private val srcPath: String?,
    private val bytes: ByteArray?,
) {
    constructor(bucket: String, cosPath: String, srcPath: String) : this(bucket, cosPath, srcPath, null)
    constructor(bucket: String, cosPath: String, data: ByteArray) : this(bucket, cosPath, null, data)

    /** Request headers, the x-cos-meta-* ones included. */
    val headers = LinkedHashMap<String, String>()

    fun setXCOSMeta(key: String, value: String) { headers[key] = value }

    fun setRequestHeaders(key: String, value: String) { headers[key] = value }

    open fun setTask(httpTask: HttpTask<*>?) {}

    open fun getRequestBody(): RequestBodySerializer = RequestBodySerializer.wrap(
        bytes?.toRequestBody() ?: File(checkNotNull(srcPath)).asRequestBody(),
    )
}
