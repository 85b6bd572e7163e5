package video.pose.core.cloud

import java.io.IOException

/**
 * The [OriginalsBackend] transport error. [rejected] marks a 4xx other than
 * 401/405/408/409/410/425/429 that came with a recognised server code.
 */
class OriginalsBackendException(val code: String, val rejected: Boolean = false) :
    IOException("originals backend: $code") {
    companion object {
        // Only server codes matching this charset may enter the message.
        private val SERVER_CODE = Regex("[a-z0-9_]{1,48}")

        /** Classify an HTTP error by its status. A 4xx other than 401, 405, 408, 409, 410, 425 and 429
         * with a [serverCode] matching [SERVER_CODE] is [rejected], and the code rides into the
         * message (`http_<status>:<code>`); anything else reads `http_<status>`.
         */
        fun of(status: Int, serverCode: String?): OriginalsBackendException {
            // A server code outside the charset is dropped entirely, so arbitrary server text
            // never reaches the message. of(400, "Bad-Code") reads "http_400".
            val safeServer = serverCode?.takeIf { it.matches(SERVER_CODE) }
            // of(422, "size_mismatch") gives "http_422:size_mismatch" with rejected true. of(409,
            // "conflict") gives "http_409" with rejected false. A 5xx is never rejected.
            val reject = safeServer != null && status in 400..499 &&
                status != 401 && status != 405 && status != 408 && status != 409 && status != 410 &&
                status != 425 && status != 429
            return OriginalsBackendException(
                if (reject) "http_$status:$safeServer" else "http_$status",
                rejected = reject,
            )
        }
    }
}
