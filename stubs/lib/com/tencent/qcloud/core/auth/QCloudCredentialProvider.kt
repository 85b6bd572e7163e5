/* Stand-in for the Tencent COS SDK (not served here): the app's source of credentials. */
package com.tencent.qcloud.core.auth

interface QCloudCredentialProvider {
    fun getCredentials(): QCloudCredentials
    fun refresh()
}
