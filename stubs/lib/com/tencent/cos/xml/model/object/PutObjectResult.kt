/* Stand-in for the Tencent COS SDK (not served here): the store's answer to a put. */
package com.tencent.cos.xml.model.`object`

class PutObjectResult(@JvmField val httpCode: Int, private val headers: Map<String, String>) {
    fun getHeader(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}
