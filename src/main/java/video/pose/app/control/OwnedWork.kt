package video.pose.app.control

/**
 * Each run invokes the work again; no result is cached between runs.
 */
class OwnedWork<T>(private val work: suspend () -> T) {
    suspend fun run(): T = work()

    /** Runs the held block in the caller's coroutine. */
    suspend fun invoke(): T = work()
}
