package video.pose.app.control

/**
 * Adapts an ordinary `(String) -> Boolean` handler to the
 * `suspend (String) -> Boolean` shape; Kotlin treats the two lambda shapes
 * as distinct types.
 */
internal class SuspendConversion(private val handler: (String) -> Boolean) : suspend (String) -> Boolean {
    /**
     * Calls the handler directly on the caller's thread and never actually suspends.
     */
    override suspend fun invoke(value: String): Boolean = handler(value)
}
