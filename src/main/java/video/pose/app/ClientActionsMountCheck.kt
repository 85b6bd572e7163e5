package video.pose.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.media.originals.OriginalsMount

/**
 * Checks the mounted originals for a session and run on the IO dispatcher.
 * Returns false when nothing is mounted.
 */
internal class ClientActionsMountCheck(private val graph: AppGraph) :
    suspend ((String), String, String) -> Boolean {
    /**
     * sourceDevice is not read; graph.mounted is captured before the thread switch, so the IO
     * block uses that one mount.
     */
    override suspend fun invoke(sourceDevice: String, session: String, run: String): Boolean {
        val mount = graph.mounted ?: return false
        return withContext(Dispatchers.IO) { mountedSessionCheck(mount, session, run) }
    }
}
