/*
 * Serves the device's own recorded run as manifest pages and asset bytes through the AlbumNearby
 * interface. A listing checks ownership with owned, projects the requested lane and asks the
 * selector for a page. It then clamps segment and bound windows to the projected segments and
 * round-trips the result through the wire encoder and decoder. Assets from a successful listing go
 * into an access-ordered map keyed by run and asset id, and bytes serves only entries found there
 * whose fields all match the request; both paths re-check busy and ownership after their
 * suspending work.
 */
package video.pose.app.album

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.RunKey
import video.pose.core.media.CameraRunSelector
import video.pose.core.media.CombinedRuns
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestWire
import video.pose.core.media.ReplayMediaState
import video.pose.core.media.ReplayRun
import video.pose.core.media.ReplaySource
import video.pose.core.media.SealedAsset
import video.pose.core.media.TrackKind

/**
 * The phone's own run, served over the same manifest/bytes contract a peer uses.
 * Listings go through the run selector, and the assets it surfaced are remembered
 * so that [bytes] answers only for rows of an earlier listing.
 *
 * Scoped to the identity that owns the run; nothing is served while the
 * recording is busy.
 */
internal class OwnRecordingSource(
    private val identity: () -> String?,
    private val execution: suspend (RunKey) -> IntervalExecution?,
    private val selector: CameraRunSelector,
    private val read: suspend (SealedAsset) -> ByteArray?,
    private val allowed: suspend (ReplayRun) -> Boolean,
    private val busy: () -> Boolean,
    private val mediaHost: String,
    private val nowMs: () -> Long,
) : AlbumNearby {

    /**
     * Including the run keeps equal asset ids from different runs apart; data-class equality is
     * what the map lookups rely on.
     */
    private data class Key(val run: ReplayRun, val assetId: String)

    /**
     * Access order is true, so the lookup in bytes refreshes an entry; once a put makes size
     * exceed KEPT_ASSETS, the least recently used entry is dropped. Every access is wrapped in
     * synchronized(rows) because even get reorders this map.
     */
    private val rows = object : LinkedHashMap<Key, SealedAsset>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, SealedAsset>?): Boolean =
            size > KEPT_ASSETS
    }

    /**
     * Returns the execution only when an identity exists and equals the run owner, allowed passes,
     * the looked-up execution carries the same key, and the selector reports no refusal; any
     * failed check yields null.
     */
    private suspend fun owned(run: ReplayRun): IntervalExecution? {
        val self = identity() ?: return null
        if (self != run.owner || !allowed(run)) return null
        val execution = execution(run.key) ?: return null
        if (execution.key != run.key) return null
        if (selector.refusal(execution, self, execution.plan.riderDeviceId) != null) return null
        return execution
    }

    override suspend fun page(run: ReplayRun, after: String?) =
        lanePage(run, after, null)

    override suspend fun page(run: ReplayRun, after: String?, source: ReplaySource) =
        lanePage(run, after, source)

    private suspend fun lanePage(
        run: ReplayRun,
        after: String?,
        source: ReplaySource?,
    ): ReplayManifestResult {
        if (busy()) return ReplayManifestResult.Unreachable("local_recording_busy")
        val whole = owned(run) ?: return ReplayManifestResult.Unreachable("local_run_unavailable")
        // Project the requested lane (screen by default) before listing.
        val current = CombinedRuns.view(whole, source ?: ReplaySource.SCREEN)
        val listing = selector.list(
            whole, run.owner, whole.plan.riderDeviceId, after, source = source,
        )
        // A refusal is reported using its own code as the Unreachable reason.
        val listed = when (listing) {
            is CameraRunSelector.Listing.Refused -> return ReplayManifestResult.Unreachable(listing.refusal.code)
            is CameraRunSelector.Listing.Page -> listing
        }
        val surfaced = listed.page

        // Clamps a surfaced window to the projected segment; null keeps it unchanged.
        fun retained(
            ordinal: Int,
            streamId: String,
            fromUs: Long,
            toUs: Long?,
        ): Pair<Long, Long?>? {
            // Ordinal indexes the projected view's segments; an out-of-range ordinal or a
            // different stream leaves the window as listed.
            val segment = current.segments.getOrNull(ordinal)
                ?.takeIf { it.streamId == streamId } ?: return null
            // Milliseconds become microseconds, and multiplyExact throws on overflow. Example:
            // fromUs 2_000_000 with a segment starting at 3_000 ms gives active 3_000_000.
            val active = maxOf(fromUs, Math.multiplyExact(segment.fromElapsedMs, 1_000L))
            val ceiling = segment.toElapsedMs?.let { Math.multiplyExact(it, 1_000L) }
            // A null toUs keeps upper null whatever the ceiling is.
            val upper = toUs?.let { if (ceiling != null) minOf(it, ceiling) else it }
            // An empty or inverted window keeps the original.
            if (upper != null && upper <= active) return null
            // Only video parts decide whether the clamped window still has pictures.
            val survivors = surfaced.segments
                .firstOrNull { it.ordinal == ordinal }?.parts
                .orEmpty()
                .filter { it.asset.kind == TrackKind.VIDEO }
            // With no video parts the clamp is accepted. Example: firstSampleUs 1_000_000, 90_000
            // ticks at timescale 90_000 ends at 2_000_000, which does not exceed active 2_000_000,
            // so that part does not count as overlapping.
            if (survivors.isNotEmpty() &&
                survivors.none { part ->
                    // half-open [first, first+dur)
                    val last = part.firstSampleUs +
                        part.durationTicks * 1_000_000L / part.asset.timescale
                    last > active && (upper == null || part.firstSampleUs < upper)
                }
            ) {
                return null
            }
            return active to upper
        }

        // Pages whose media is unavailable skip clamping entirely.
        val bounded = if (surfaced.mediaState == ReplayMediaState.UNAVAILABLE) {
            surfaced
        } else {
            val bounds = surfaced.bounds.map { bound ->
                if (bound.fromUs == null) return@map bound
                val clipped = retained(bound.ordinal, bound.streamId, bound.fromUs, bound.toUs)
                    ?: return@map bound
                bound.copy(fromUs = clipped.first, toUs = clipped.second)
            }
            val presented = surfaced.segments.map { segment ->
                val clipped = retained(
                    segment.ordinal, segment.streamId, segment.fromUs, segment.toUs,
                ) ?: return@map segment
                segment.copy(fromUs = clipped.first, toUs = clipped.second)
            }
            surfaced.copy(bounds = bounds, segments = presented)
        }

        // Round-trip through the wire format a peer would decode.
        val page = ReplayManifestWire.decode(
            ReplayManifestWire.encodeListing(bounded), run, mediaHost, nowMs(),
            allowResume = false, source = source,
        )
        // Throws if the coroutine was cancelled, so a cancelled listing records no rows.
        coroutineContext.ensureActive()
        // Busy state or ownership may have changed while suspended; rows are recorded only after
        // this check passes.
        if (busy() || owned(run) == null) {
            return ReplayManifestResult.Unreachable("local_run_unavailable")
        }
        synchronized(rows) {
            // A later listing overwrites rows that share the same run and asset id.
            listed.assets.forEach { (assetId, asset) -> rows[Key(run, assetId)] = asset }
        }
        return ReplayManifestResult.Page(page)
    }

    override suspend fun bytes(run: ReplayRun, asset: ReplayAsset, wait: Boolean): ByteArray? {
        if (busy()) return null
        owned(run) ?: return null
        val size = asset.sizeBytes
        // At most 64 MiB per asset.
        if (size !in 1L..67_108_864L) return null
        // Only rows surfaced by an earlier listing are served.
        val row = synchronized(rows) { rows[Key(run, asset.assetId)] } ?: return null
        // Every identifying field of the request must equal the remembered row, or nothing is
        // read.
        if (row.streamId != asset.streamId ||
            row.trackId != asset.trackId ||
            row.partSequence != asset.seq ||
            row.sizeBytes != asset.sizeBytes ||
            row.sha256Hex != asset.sha256Hex
        ) return null
        val payload = read(row) ?: return null
        coroutineContext.ensureActive()
        // A payload whose length differs from the declared size is discarded.
        if (busy() || owned(run) == null || payload.size.toLong() != asset.sizeBytes) return null
        return payload
    }

    private companion object {
        // Upper bound on retained asset rows; the least recently used go first.
        const val KEPT_ASSETS = 1_024
    }
}
