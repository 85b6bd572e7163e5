package video.pose.app.control

/**
 * Holds a suspend block; invoke runs it in the caller's coroutine.
 */
private class OwnedWork(
    private val block: suspend () -> Unit,
) {
    suspend fun invoke() = block()
}
