/* Stand-in for the Tencent COS SDK (not served here): one transfer, which the caller may cancel. */
package com.tencent.qcloud.core.http

class HttpTask<T> {
    @Volatile var isCanceled = false
        private set

    fun cancel() { isCanceled = true }
}
