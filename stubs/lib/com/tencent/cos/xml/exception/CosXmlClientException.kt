/* Stand-in for the Tencent COS SDK (not served here): a failure on this side of the wire. */
package com.tencent.cos.xml.exception

class CosXmlClientException(val errorCode: Int, message: String?, cause: Throwable? = null) : Exception(message, cause)
