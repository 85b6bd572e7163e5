/*
 * Shares one mutex per cache file so that coroutine access to that file is serialized.
 */
package video.pose.app.calls

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.sync.Mutex

/** Per-cache-file mutexes, keyed by absolute path. */
object CallReplayLocks {
    private val locks = ConcurrentHashMap<String, Mutex>()

    /**
     * Concurrent first calls for the same path share one Mutex.
     */
    fun of(dir: File, sha: String): Mutex =
        locks.getOrPut(File(dir, sha).absolutePath) { Mutex() }
}
