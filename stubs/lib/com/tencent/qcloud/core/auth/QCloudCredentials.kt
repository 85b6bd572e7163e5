/* Stand-in for the Tencent COS SDK (not served here): signing credentials. */
package com.tencent.qcloud.core.auth

interface QCloudCredentials {
    val secretId: String
}
