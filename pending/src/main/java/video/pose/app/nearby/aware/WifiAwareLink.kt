package video.pose.app.nearby.aware

/**
 * awareStart sets exactly one of value and error.
 */
internal data class AwareStart<out T : Any>(val value: T?, val error: String?, val detail: String? = null)

// Starts an Aware session and waits for it; a missing permission or a null session becomes an error result
internal suspend fun <T : Any> awareStart(start: () -> Unit, await: suspend () -> T?): AwareStart<T> {
    try {
        start()
    } catch (denied: SecurityException) {
        return AwareStart(null, "Nearby Wi-Fi devices are blocked by the system", denied.message)
    }
    val session = await() ?: return AwareStart(null, "Wi-Fi Aware discovery is not up")
    return AwareStart(session, null)
}
