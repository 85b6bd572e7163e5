/*
 * Signals a failed V2 backend call with its status, an optional code and a retry flag that
 * defaults to isRetryable.
 */
package video.pose.core.interval

import java.io.IOException

class V2BackendException(
    val status: Int,
    val code: String?,
    val retryable: Boolean = isRetryable(status, code),
) : IOException("v2 backend status=$status code=${code ?: "-"} retryable=$retryable") {

    companion object {
        /**
         * Pseudo-status that isRetryable always treats as retryable.
         */
        const val TRANSPORT = 0

        /**
         * Branches are checked in order: 401, 408, 425, 429 and 5xx always retry, a 404 retries
         * only without a code, and unmatched statuses such as 400 do not.
         */
        fun isRetryable(status: Int, code: String?): Boolean = when {
            status == TRANSPORT -> true
            status in 200..299 -> code == V2BackendCodes.CLIENT_INVALID_RESPONSE
            status == 408 || status == 425 || status == 429 -> true
            status == 401 -> true
            status == 404 -> code == null
            status == 409 &&
                code == V2BackendCodes.SESSION_NOT_OPEN -> true
            status == 403 && code == V2BackendCodes.RUN_UNKNOWN -> true
            status in 500..599 -> true
            else -> false
        }
    }
}
