package video.pose.core.album

import kotlin.collections.ArrayDeque

class RiderAlbumRepository(
    internal val plans: AlbumLocalPlanPort
) {
    private var epoch: Long = 0L
    private var window: AlbumWindow? = null

    private class Held(
        val window: AlbumWindow,
        val generation: Long,
        val planRevision: Long,
        val rows: List<ServerRunObservation>,
        val plans: List<LocalRiderPlan>,
        var manifests: Map<RiderContributionKey, ManifestCheck>,
        val keys: Set<RiderContributionKey>,
        val more: Boolean,
        val last: AlbumRunCursor?
    )

    private class Mark(
        val generation: Long,
        val current: Boolean
    )

    private class Source<T>(
        private val limit: Int,
        private val read: suspend (AlbumRunCursor?, Int) -> List<Pair<AlbumRunCursor, T>>
    ) {
        private var position: AlbumRunCursor? = null
        private var started = false
        private var exhausted = false
        private val batch = ArrayDeque<Pair<AlbumRunCursor, T>>()

        suspend fun peek(from: AlbumRunCursor?): Pair<AlbumRunCursor, T>? {
            // Only the first call sets the start; later from values are ignored.
            if (!started) {
                position = from
                started = true
            }
            if (batch.isEmpty() && !exhausted) {
                // One row beyond the limit tells whether more rows may follow.
                val page = read(position, limit + 1)
                // Rows at or before the cursor are dropped, so a repeated boundary row is never
                // yielded twice.
                val forward = page.filter { (key, _) ->
                    position == null || key > position!!
                }
                batch.addAll(forward)
                // A short page ends the source, and so does a page with nothing past the cursor,
                // so a read that keeps returning old rows cannot loop forever.
                if (page.size <= limit || forward.isEmpty()) {
                    exhausted = true
                }
            }
            return batch.firstOrNull()
        }

        fun take() {
            // Call only after peek returned a row; removeFirst throws on an empty batch.
            position = batch.removeFirst().first
        }
    }

    private class Out(
        val token: ManifestCheckToken,
        var superseded: Boolean = false
    )

    private class Walk(
        val me: String,
        val epoch: Long,
        val generation: Long,
        val exchanges: Map<String, String>
    )

    private sealed interface Restart {
        data object Nobody : Restart

        data object Failed : Restart

        class Again(val walk: Walk) : Restart
    }
}
