/* Stand-in for the Tencent COS SDK (not served here): an error answer of the object store. */
package com.tencent.cos.xml.exception

class CosXmlServiceException(
    val statusCode: Int,
    val errorCode: String?,
    val errorMessage: String?,
) : Exception("$statusCode $errorCode: $errorMessage")
