/* Stand-in for the Tencent COS SDK (not served here): temporary credentials valid between two epoch seconds. */
package com.tencent.qcloud.core.auth

class SessionQCloudCredentials(
    override val secretId: String,
    val secretKey: String,
    val token: String,
    val startTime: Long,
    val expiredTime: Long,
) : QCloudCredentials {
    fun isValid(nowSec: Long = System.currentTimeMillis() / 1000L): Boolean = nowSec in startTime until expiredTime
}
