package video.pose.core.album

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Merges the rider's album sources into the one snapshot the screen renders, and keeps
 * the per-camera access fences of the installed identity in step with the store.
 */
class RiderAlbumRepository(
    private val identity: AlbumIdentityPort,
    private val list: AlbumRunListPort,
    private val pairing: AlbumPairingPort,
    internal val plans: AlbumLocalPlanPort,
    private val store: RiderAlbumStore,
) {
    companion object {
        const val MAX_CURRENT_CHECKS = 512
        const val MAX_OUTSTANDING_CHECKS = 64
    }

    private val gate = Mutex()

    private val snapshot = MutableStateFlow(RiderAlbumSnapshot())
    val state: StateFlow<RiderAlbumSnapshot> = snapshot.asStateFlow()

    // Advances whenever the installed identity changes.
    private var epoch = 0L

    private var self: String? = null
    private var loaded = false
    private var applied = 0L
    private var fences: Map<String, CameraAccessFence> = emptyMap()

    private var status = AlbumListStatus.NONE
    private var storageFailed = false
    private var window = AlbumWindow()
    private var unresolvedWindow: AlbumWindow = AlbumUnresolved().window
    private var restarted = false
    private var unresolvedRestarted = false

    private var held: Held? = null
    private var heldUnresolved: Held? = null

    // Cleared by [adopt] whenever the installation changes.
    private var pairings: Map<String, LocalPairing>? = null

    // Fence marks not yet written to the store, per owner and camera.
    private val unsaved = HashMap<String, LinkedHashMap<String, CameraAccessFence>>()

    private class Mark(val generation: Long, val current: Boolean)

    private val checked = LinkedHashMap<RiderContributionKey, Mark>()

    private class Out(val token: ManifestCheckToken, var superseded: Boolean = false)

    private val outstanding = LinkedHashMap<Long, Out>()

    private class Walk(
        val me: String,
        val epoch: Long,
        val generation: Long,
        val exchanges: Map<String, String>,
    )

    /**
     * Without an earlier fence, the new mark is used as it is.
     */
    private fun with(existing: CameraAccessFence?, mark: CameraAccessFence): CameraAccessFence =
        existing?.merged(mark) ?: mark

    private fun note(owner: String, mark: CameraAccessFence) {
        val pending = unsaved.getOrPut(owner) { LinkedHashMap() }
        // Keeps one pending mark per camera, merging a repeat into the earlier one.
        pending[mark.cameraId] = with(pending[mark.cameraId], mark)
        // Keep the in-memory mirror current for the installed owner.
        if (owner == self) fences = fences + (mark.cameraId to with(fences[mark.cameraId], mark))
    }

    /** Writes the pending marks for [owner], merged with what is already known, to the store. */
    private suspend fun flush(owner: String) {
        // With nothing pending for this owner, the store is not read or written.
        val pending = unsaved[owner] ?: return
        // Once loaded, the installed owner's mirror already holds its stored fences plus these
        // marks, so the store is not read. Any other owner, or one not yet loaded, is read from
        // the store.
        val base = if (owner == self && loaded) fences else store.fences(owner).associateBy { it.cameraId }
        // Iterates over a copy because entries are removed from the same map during the loop.
        for ((camera, mark) in pending.toList()) {
            val fence = with(base[camera], mark)
            store.putFence(owner, fence)
            // Dropped only after the write lands.
            pending.remove(camera)
        }
        // Reached only when every write succeeded. If a write throws, the cameras not yet written
        // stay pending for the next flush.
        unsaved.remove(owner)
    }

    /** Switches to [installed], resetting per-installation state, and loads its stored record once. */
    private suspend fun adopt(installed: String?) {
        if (installed != self) {
            self = installed
            // Bumped only when the installed owner actually changes. Adopting the same owner again
            // keeps all state.
            epoch += 1
            loaded = false
            applied = 0
            status = AlbumListStatus.NONE
            storageFailed = false
            window = AlbumWindow()
            unresolvedWindow = AlbumUnresolved().window
            restarted = false
            unresolvedRestarted = false
            held = null
            heldUnresolved = null
            pairings = null
            checked.clear()
            outstanding.clear()
            // Start the new installation's mirror from its still-unsaved marks.
            fences = installed?.let { unsaved[it] }?.toMap() ?: emptyMap()
        }
        // A null installation keeps the reset state and loads nothing.
        val me = installed ?: return
        if (loaded) return
        store.discard(me, null)
        applied = store.applied(me)
        val stored = store.fences(me).associateBy { it.cameraId }
        // Stored fences merged with marks already in the mirror.
        fences = (stored.keys + fences.keys).associateWith { camera ->
            stored[camera]?.let { held -> fences[camera]?.let { held.merged(it) } ?: held }
                ?: fences.getValue(camera)
        }
        // Set only after every store read above has returned, so a failed read leaves the record
        // to be loaded again on the next call.
        loaded = true
        // Remembered once anything has been applied or any camera fence records a denial.
        status = if (nothingRemembered()) AlbumListStatus.NONE else AlbumListStatus.REMEMBERED
    }

    private fun nothingRemembered(): Boolean =
        applied == 0L && fences.values.none { it.deniedAt != null }

    /** Exchange ids of paired devices, keyed as the pairing port keys them. */
    private suspend fun exchanges(me: String): Map<String, String> =
        (pairing.pairings(me) ?: emptyMap())
            .filterValues { it.status == AlbumPairing.PAIRED && it.exchangeId != null }
            .mapValues { it.value.exchangeId!! }
}
