/* Stand-in for the Tencent COS SDK (not served here): the service base with its report switch. */
package com.tencent.cos.xml

open class CosXmlBaseService {
    companion object {
        @JvmField var IS_CLOSE_REPORT = false
    }
}
