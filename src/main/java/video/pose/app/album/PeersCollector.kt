package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.service.PoseBattery

// Reacts to a change of the paired peers: reconciles annotation authority, rescans the syncs and
// reloads the clips.
internal class PeersCollector(
    private val clips: OfflineAlbumClips,
    private val first: Ref.BooleanRef,
) : FlowCollector<List<AlbumPeer>> {
    /** The peers the voice-overs were last scoped to. */
    private var voiceoverPeers: List<AlbumPeer>? = null

    /**
     * The Ref is shared across emissions and is only cleared below, so the first emission skips
     * every rescan and the callback, while all later ones run them.
     */
    override suspend fun emit(value: List<AlbumPeer>) {
        PoseBattery.count("album.peers")
        // Reconcile the pairing set before waking the syncs
        try {
            clips.authority.pairingChanged()
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so the collecting coroutine still stops; swallowing it
            // would keep the flow running.
            throw failure
        } catch (ignored: Exception) {
            // Failures other than cancellation are ignored
        }
        // Rescan metadata from a reset cursor, unless this is the first emission or a
        // readable-change callback is set
        if (!first.element && clips.annotationsReadableChanged == null) {
            clips.metadata?.let {
                try {
                    it.resetCursor()
                } catch (failure: CancellationException) {
                    throw failure
                } catch (ignored: Exception) {
                    // Failures other than cancellation are ignored; the sync is still poked
                }
                it.poke()
            }
        }
        // Same for the run marks
        if (!first.element && clips.annotationsReadableChanged == null) {
            clips.runMarksSync?.let {
                try {
                    it.resetCursor()
                } catch (failure: CancellationException) {
                    throw failure
                } catch (ignored: Exception) {
                    // Failures other than cancellation are ignored; the sync is still poked
                }
                it.poke()
            }
        }
        // Same for the voiceovers, once the peers they are scoped to have changed: the list read again unchanged resets no fence.
        if (!first.element && clips.annotationsReadableChanged == null && value != voiceoverPeers) {
            clips.voiceoverSync?.let {
                try {
                    it.resetCursor()
                } catch (failure: CancellationException) {
                    throw failure
                } catch (ignored: Exception) {
                    // Failures other than cancellation are ignored; the sync is still poked
                }
                it.poke()
            }
        }
        // Report every pairing change except the first emission
        if (!first.element) {
            // When this callback is set, it takes the place of all three rescans above.
            clips.annotationsReadableChanged?.invoke()
        }
        // Cleared only after every check, so each check above sees the same value.
        first.element = false
        voiceoverPeers = value
        // Reload runs on every emission, the first included.
        clips.reload()
    }
}
