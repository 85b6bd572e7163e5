package video.pose.app.album

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayMediaState
import video.pose.core.media.ReplayRun
import video.pose.core.media.ReplayTiming

public class AlbumAuthority private constructor(
    val owner: String,
    private val held: ConcurrentHashMap<CopyKey, Held>,
    private val streams: ConcurrentHashMap<Pair<String, String>, AlbumStreamAuthorityRow>,
    private val live: HashMap<ReplayRun, Live>,
) {
    /**
     * Volatile so takesBack can read it without taking liveGate.
     */
    @Volatile private var sealed = false
    private val liveGate = Mutex()

    private class Live(
        val generation: Long,
        var requests: Long = 0,
        var outstanding: Int = 0,
        var job: Job? = null,
    )

    /* Ends a live run under the gate once no requests are outstanding and, when `after` is
     * given, the request count matches it. After a successful flush the durable check and
     * the in-memory entry are removed together; a storage failure reports false. */
    public suspend fun liveEnded(run: ReplayRun, after: Long?): Boolean {
        liveGate.withLock {
            // A run with no live entry counts as already ended.
            val state = live[run] ?: return true
            if (state.outstanding > 0 || (after != null && state.requests != after)) return false
            if (!flush()) return false
            return try {
                dao.deleteCheck(owner, state.generation)
                // The in-memory entry goes only after the durable delete succeeds; if the delete
                // throws, the entry stays and a later call can retry.
                live.remove(run)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        }
    }

    /*
     * Returns true when the page is to be withheld. A storage error also withholds it
     * instead of treating unreadable authority as valid.
     */
    internal suspend fun takesBack(page: ReplayManifestPage): Boolean {
        val source = page.run
        /*
         * A bound that is untrusted, or whose withdrawal epoch lies past the epoch recorded
         * for its stream, withholds the page before any storage lookup.
         */
        if (page.bounds.any { bound ->
                bound.timing == ReplayTiming.UNTRUSTED ||
                    bound.withdrawalEpoch > (streams[source.owner to bound.streamId]?.epoch ?: 0L)
            }) return true
        if (page.mediaState == ReplayMediaState.UNAVAILABLE || sealed ||
            held.containsKey(CopyKey(owner, source.key.sessionId, source.key.runId, source.owner))
        ) return true
        return try {
            val signed =
                dao
                    .copy(owner, source.key.sessionId, source.key.runId, source.owner)
                    ?.grantJson
            // A stored copy with a grant withholds the page; no copy or a missing grant lets it
            // through.
            signed != null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            true
        }
    }

}
