/* Stand-in for the Tencent COS SDK (not served here): retry policies; the stand-in never retries. */
package com.tencent.qcloud.core.task

class RetryStrategy private constructor() {
    companion object {
        @JvmField val FAIL_FAST = RetryStrategy()
    }
}
