package video.pose.core.album

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

// Part 3 of 12 of the RiderAlbumRepository class. It covers publishing the album snapshot,
// projecting held results into albums, and restarting or failing windows.
// Members used here but declared in other parts:
//   private suspend fun collect(me: String, window: AlbumWindow, planRevision: Long): Held
//   private class Held
class RiderAlbumRepository(
    private val pairing: AlbumPairingPort,
    internal val plans: AlbumLocalPlanPort,
) {
    private var applied: Long = 0L
    private var held: Held? = null
    private var heldUnresolved: Held? = null
    private var loaded: Boolean = false
    private var pairings: Map<String, LocalPairing>? = null
    private var restarted: Boolean = false
    private var self: String? = null
    private var storageFailed: Boolean = false
    private var unresolvedRestarted: Boolean = false
    private val snapshot = MutableStateFlow(RiderAlbumSnapshot())
    private var fences: Map<String, CameraAccessFence> = emptyMap()
    private var status: AlbumListStatus = AlbumListStatus.REMEMBERED
    private var window: AlbumWindow = AlbumWindow()
    private var unresolvedWindow: AlbumWindow = AlbumWindow()
    private val checked = LinkedHashMap<RiderContributionKey, Mark>()
    private val unsaved = HashMap<String, LinkedHashMap<String, CameraAccessFence>>()

    private class Mark(
        val generation: Long,
        val current: Boolean,
    )

    private fun project() {
        val me = self
        // Without a current rider, an empty snapshot is published.
        if (me == null) {
            snapshot.value = RiderAlbumSnapshot()
            return
        }
        val freshness = if (status == AlbumListStatus.FRESH) Freshness.FRESH else Freshness.CACHED
        // Pairings are ignored until loaded is set, so the merge sees an empty map instead of
        // partial data.
        val known = (if (loaded) pairings else null) ?: emptyMap()

        fun album(from: Held?): RiderAlbum {
            if (from == null) {
                return RiderAlbum(emptyList(), emptyList())
            }
            // A manifest counts as fresh only when its check is current for the same generation.
            val manifests = from.manifests.mapValues { (key, check) ->
                val fresh = checked[key]?.let { it.current && it.generation == check.generation } == true
                check.copy(freshness = if (fresh) Freshness.FRESH else Freshness.CACHED)
            }
            val rows = from.rows.map { it.copy(freshness = freshness) }
            val merged = mergeRiderRuns(RiderAlbumInputs(me, rows, from.plans, known, manifests, fences))
            // The query filter runs after merging, so a page can hold fewer items than the limit.
            return merged.copy(items = merged.items.filter(from.window.query::keeps))
        }

        // With nothing held yet, more is reported as true because the end of the list is not
        // known.
        fun more(from: Held?): Boolean = from?.more ?: true

        fun next(from: Held?, asked: AlbumWindow): AlbumWindow? {
            if (from == null) {
                // With nothing held, the requested window itself is offered as the next one.
                return asked
            }
            // A next window exists only while more results remain. It carries the last cursor and
            // the held generation and plan revision.
            return from.last.takeIf { from.more }?.let {
                AlbumWindow(it, asked.limit, asked.query, from.generation, from.planRevision)
            }
        }

        snapshot.value = RiderAlbumSnapshot(
            me,
            album(held),
            status,
            applied,
            window,
            more(held),
            next(held, window),
            fences,
            AlbumUnresolved(
                album(heldUnresolved).items,
                unresolvedWindow,
                more(heldUnresolved),
                next(heldUnresolved, unresolvedWindow),
                unresolvedRestarted,
            ),
            restarted,
            AlbumStorage(storageFailed, loaded, (unsaved[me]?.keys ?: emptySet()).toSet()),
        )
    }

    private suspend fun publish() {
        val me = self
        if (me == null) {
            project()
            return
        }
        val now = pairing.pairings(me)
        val revision = plans.revision(me)
        // Paged windows built against an older plan revision restart from the beginning.
        if (window.after != null && window.planRevision != revision) {
            window = window.start()
            restarted = true
        }
        if (unresolvedWindow.after != null && unresolvedWindow.planRevision != revision) {
            unresolvedWindow = unresolvedWindow.start()
            unresolvedRestarted = true
        }
        // Both windows are collected before any field is assigned, so if either collect throws,
        // the pairings and both held results stay as they were.
        val main = collect(me, window, revision)
        val open = collect(me, unresolvedWindow, revision)
        pairings = now
        held = main
        heldUnresolved = open
        project()
    }

    private fun failed(error: Exception) {
        // Cancellation is rethrown so that a cancelled coroutine is not recorded as a storage
        // failure.
        if (error is CancellationException) {
            throw error
        }
        storageFailed = true
        // A failure downgrades only FRESH to REMEMBERED. Other statuses are left as they are.
        if (status == AlbumListStatus.FRESH) {
            status = AlbumListStatus.REMEMBERED
        }
        // Held results that no longer match the current window and generation are dropped.
        if (held?.let { !(it.window == window && it.generation == applied) } == true) {
            held = null
        }
        if (heldUnresolved?.let { !(it.window == unresolvedWindow && it.generation == applied) } == true) {
            heldUnresolved = null
        }
        project()
    }

    private fun bind(asked: AlbumWindow): Pair<AlbumWindow, Boolean> =
        if (asked.after != null && asked.generation != applied) asked.start() to true else asked to false

    private fun replaced() {
        // Only paged windows restart. First-page windows are kept and their restart flags stay
        // unset.
        if (window.after != null) {
            window = window.start()
            restarted = true
        }
        if (unresolvedWindow.after != null) {
            unresolvedWindow = unresolvedWindow.start()
            unresolvedRestarted = true
        }
    }
}
