/* Stand-in for the Tencent COS SDK (not served here): where and how the service reaches the store. */
package com.tencent.cos.xml

import com.tencent.qcloud.core.task.RetryStrategy

/**
 * Only region, host and https are kept. The other builder setters, which the SDK applies, drop
 * their argument here.
 */
class CosXmlServiceConfig private constructor(val region: String?, val host: String?, val https: Boolean) {
    class Builder {
        private var region: String? = null
        private var host: String? = null
        private var https = true

        fun setRegion(region: String) = apply { this.region = region }
        fun isHttps(https: Boolean) = apply { this.https = https }
        fun setVerifySSLEnable(verify: Boolean) = this
        fun setDomainSwitch(switch: Boolean) = this
        fun setRedirectEnable(enable: Boolean) = this
        fun setDebuggable(debuggable: Boolean) = this
        fun setConnectionTimeout(ms: Int) = this
        fun setSocketTimeout(ms: Int) = this
        fun setRetryStrategy(strategy: RetryStrategy) = this
        fun setHost(host: String) = apply { this.host = host }
        fun builder() = CosXmlServiceConfig(region, host, https)
    }
}
