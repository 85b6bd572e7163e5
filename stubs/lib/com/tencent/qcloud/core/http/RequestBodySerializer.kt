/* Stand-in for the Tencent COS SDK (not served here): a request body, as an OkHttp body. */
package com.tencent.qcloud.core.http

import okhttp3.RequestBody

class RequestBodySerializer private constructor(private val body: RequestBody) {
    fun body(): RequestBody = body

    companion object {
        @JvmStatic fun wrap(body: RequestBody): RequestBodySerializer = RequestBodySerializer(body)
    }
}
