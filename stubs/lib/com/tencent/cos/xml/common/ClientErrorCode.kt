/* Stand-in for the Tencent COS SDK (not served here): client-side error codes the app reads. */
package com.tencent.cos.xml.common

enum class ClientErrorCode(val code: Int) {
    INVALID_ARGUMENT(10000),
    INVALID_CREDENTIALS(10001),
    IO_ERROR(10002),
    USER_CANCELLED(10003),
}
