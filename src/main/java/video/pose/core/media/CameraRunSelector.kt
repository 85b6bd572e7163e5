/*
 * Selects which stored media parts of a camera run or a preview lease can be replayed, and packs
 * them into paginated manifest pages. The public entry points check the caller against the run or
 * lease, build a SelectionScope, and hand it to walk. walk asks judgeAll for one Judged per
 * segment: judge picks a time window and timing verdict, then span resolves the declared tracks
 * and calls trackSpan to read contiguous part runs from CameraMediaFacts. walk then pages rows
 * across segments with a cursor of segment ordinal plus last video and audio sequence, and derives
 * the page's media state and truncation. Live-edge requests narrow a pending page through
 * initialWindow.
 */
package video.pose.core.media

import video.pose.core.interval.CameraInstant
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.LostRange
import video.pose.core.interval.PreviewLease
import video.pose.core.interval.StreamEnd
import video.pose.core.interval.StreamSegment

/**
 * All media lookups go through facts, and the selector keeps no state between calls, so each
 * listing is recomputed from the stored parts.
 */
internal class CameraRunSelector(private val facts: CameraMediaFacts) {
    companion object {
        const val COVERAGE_OVERFLOW = "coverage_overflow"
        /**
         * Upper bound on parts returned by a live-edge listing; a larger maxParts is clamped down
         * to it.
         */
        const val LIVE_WINDOW_PARTS = 256
        /**
         * Five seconds in microseconds: how far past a segment's end the widened judgment may
         * reach for the next video part.
         */
        const val WIDE_SLACK_US = 5_000_000L
        /**
         * Cap on parts read per track from partsReaching for one span; trackSpan only sees this
         * many parts from the requested time on.
         */
        const val WINDOW_PARTS = 8192
    }

    /**
     * Result of a listing call: either a manifest page with the sealed assets it references, or a
     * refusal.
     */
    sealed interface Listing {
        data class Page(
            val page: ReplayManifestPage,
            val assets: Map<String, SealedAsset> = emptyMap()
        ) : Listing

        data class Refused(val refusal: Refusal) : Listing
    }

    /**
     * Each refusal carries the string code reported to the caller.
     */
    enum class Refusal(val code: String) {
        UNKNOWN_RUN("unknown_run"),
        NOT_RUN_RIDER("not_run_rider"),
        INVALID_CURSOR("invalid_cursor"),
        TARGET_FILTERED("target_requires_composition"),
        INVALID_SOURCE("invalid_source"),
        UNKNOWN_PREVIEW("unknown_preview"),
        NOT_PREVIEW_VIEWER("not_preview_viewer"),
        PREVIEW_ENDED("preview_ended")
    }

    /**
     * One walk result: the manifest page and the sealed assets (inits and parts) that page
     * references, keyed by asset id.
     */
    private class Walk(
        val page: ReplayManifestPage,
        val assets: Map<String, SealedAsset>
    )

    /**
     * Outcome of reading one track: start and end are the visible consecutive part sequences, done
     * tells whether the track needs no more parts for this window, reachUs is the end time of the
     * last consecutive part, lost is the recorded loss that blocks progress, and firstSeq and
     * firstUs describe the first part that reaches the requested time.
     */
    private class Span(
        val start: Long?,
        val end: Long?,
        val done: Boolean,
        val reachUs: Long?,
        val lost: LostRange?,
        val firstSeq: Long?,
        val firstUs: Long?,
        val parts: List<SealedAsset>
    )

    /**
     * Per-segment listing frame in microseconds, with the tracks that have parts, whether every
     * track is finished, the first truncation found, and cutUs, the earliest reach of an
     * unfinished track, beyond which parts are held back.
     */
    private class SegmentSpan(
        val fromUs: Long?,
        val toUs: Long?,
        val listed: List<Listed>,
        val covered: Boolean,
        val truncation: ReplayTruncation?,
        val cutUs: Long?
    )

    private class Listed(
        val track: IndexedTrack,
        val init: SealedAsset,
        val span: Span
    )

    /**
     * Judgment of one segment: missing means no time window exists for its boot, and blocking
     * names the timing that kept it unplayable.
     */
    private class Judged(
        val bound: ReplayBound,
        val missing: Boolean = false,
        val blocking: ReplayTiming? = null,
        val lost: LostRange? = null,
        val span: SegmentSpan? = null
    )

    private class Row(
        val listed: Listed,
        val part: SealedAsset
    )

    /**
     * Inputs shared by run and preview listings; window maps a boot id to a start and optional end
     * in milliseconds, or null when that boot has no mapped window.
     */
    private class SelectionScope(
        val target: PlaybackTarget,
        val revision: Long,
        val status: IntervalStatus,
        val segments: List<StreamSegment>,
        val terminal: Boolean,
        val reconciled: Boolean,
        val stableBefore: Long?,
        val coverageOverflow: Boolean,
        val screenAllowed: Boolean = false,
        val window: (String) -> Pair<Long, Long?>?
    )

    /**
     * Lists one page of a run's selected lane from the cursor position; maxParts is clamped to
     * 1..512, so 0 becomes 1 and 1000 becomes 512.
     */
    suspend fun list(
        execution: IntervalExecution?,
        cameraId: String,
        riderId: String,
        after: String?,
        maxParts: Int = 512,
        source: ReplaySource? = null
    ): Listing {
        refusal(execution, cameraId, riderId)?.let { return Listing.Refused(it) }
        // refusal returns UNKNOWN_RUN for a null execution, so execution is non-null past the
        // first check.
        laneRefusal(execution!!, source)?.let { return Listing.Refused(it) }
        // Without a source, the screen lane is listed.
        val run = CombinedRuns.view(execution, source ?: ReplaySource.SCREEN)
        val cursor = if (after == null) null else try {
            ReplayCursor.parse(after)
        } catch (e: IllegalArgumentException) {
            return Listing.Refused(Refusal.INVALID_CURSOR)
        }
        // The cursor's ordinal must name an existing segment of the selected lane, or the cursor
        // is refused.
        if (cursor != null && cursor.ordinal >= run.segments.size) {
            return Listing.Refused(Refusal.INVALID_CURSOR)
        }
        val walked = walk(run, cursor, maxParts.coerceIn(1, 512))
        return Listing.Page(withSources(walked.page, execution, source), walked.assets)
    }

    /**
     * A source may be named only for a run with an output group, and never as AUDIO; with no
     * source there is nothing to check.
     */
    private fun laneRefusal(execution: IntervalExecution, source: ReplaySource?): Refusal? =
        if (source == null) {
            null
        } else {
            val group = execution.outputGroup
            if (group == null || source == ReplaySource.AUDIO) {
                Refusal.INVALID_SOURCE
            } else {
                null
            }
        }

    // Attaches the source group of the selected lane to the page, when it has one.
    private fun withSources(
        page: ReplayManifestPage,
        execution: IntervalExecution,
        source: ReplaySource?
    ): ReplayManifestPage {
        val group = CombinedRuns.sources(execution, source ?: ReplaySource.SCREEN)
            ?: return page
        return page.copy(sources = group)
    }

    /** Lists from the live edge for an accepted run asked without a cursor;
     *  otherwise lists like [list]. */
    suspend fun listLive(
        execution: IntervalExecution?,
        cameraId: String,
        riderId: String,
        after: String?,
        maxParts: Int = 512,
        startAtLiveEdge: Boolean = false,
        source: ReplaySource? = null
    ): Listing {
        // Only a cursorless live-edge request for an ACCEPTED run takes the live path; anything
        // else lists from the start or the cursor.
        if (!startAtLiveEdge || after != null || execution == null ||
            execution.status != IntervalStatus.ACCEPTED
        ) {
            return list(execution, cameraId, riderId, after, maxParts, source)
        }
        refusal(execution, cameraId, riderId)?.let { return Listing.Refused(it) }
        laneRefusal(execution, source)?.let { return Listing.Refused(it) }
        // The live window holds at most 256 parts; maxParts 1000 becomes 256.
        val limit = maxParts.coerceIn(1, LIVE_WINDOW_PARTS)
        // The live window is taken from the selected source lane.
        val run = CombinedRuns.view(execution, source ?: ReplaySource.SCREEN)
        // The whole lane is walked without a page limit so initialWindow can see the newest
        // segment and every asset.
        val whole = walk(run, null, Int.MAX_VALUE)
        // The fallback lists from the beginning with the already clamped limit.
        suspend fun historical(): Listing = list(execution, cameraId, riderId, null, limit, source)
        val tail = initialWindow(whole, limit, ::historical)
        // Sources are attached here because initialWindow may return a page built from the
        // unattached walk.
        return if (tail is Listing.Page) {
            tail.copy(page = withSources(tail.page, execution, source))
        } else {
            tail
        }
    }

    /** Narrows a pending page to the newest segment's video dependency chain,
     *  falling back to the historical listing when that is not possible. */
    private suspend fun initialWindow(
        whole: Walk,
        limit: Int,
        historical: suspend () -> Listing
    ): Listing {
        // Only a pending page is narrowed; a complete, truncated or unavailable page is listed
        // historically.
        if (whole.page.mediaState != ReplayMediaState.PENDING) return historical()
        val selected = whole.page.segments.lastOrNull { segment ->
            segment.parts.any { it.asset.kind == TrackKind.VIDEO }
        } ?: return historical()
        val processable = selected.parts.filter { it.asset.kind == TrackKind.VIDEO }
        // The newest video part is the last in page order; its sealed asset names where its
        // decoding chain begins.
        val newest = processable.last()
        val asset = whole.assets[newest.asset.assetId]
        val dependency = asset?.dependencyStartPart ?: return historical()
        // The chain must start at a listed, independently decodable video part.
        val anchor = processable.firstOrNull { it.seq == dependency && it.asset.independent }
            ?: return historical()
        val selectedVideo = processable.filter { it.seq in dependency..newest.seq }
        // Every sequence from the dependency to the newest must be listed: with dependency 40 and
        // newest 43, exactly four video parts 40..43 are required.
        if (selectedVideo.size.toLong() != newest.seq - dependency + 1L) return historical()
        // Other tracks are trimmed against the anchor's start time rather than by sequence.
        val anchorUs = anchor.firstSampleUs
        val selectedParts = selected.parts.filter {
            if (it.asset.kind == TrackKind.VIDEO) {
                it.seq >= dependency
            } else {
                // A non-video part is kept when it ends after the anchor starts: with the anchor
                // at 10_000_000 µs, an audio part spanning 9_800_000..10_020_000 stays and one
                // ending at 9_990_000 is dropped.
                endUs(whole.assets.getValue(it.asset.assetId), it.asset.timescale) > anchorUs
            }
        }
        // Falls back when the window exceeds the limit or when a track of the segment would be
        // left with no part at all.
        if (selectedParts.size > limit ||
            selected.tracks.any { track -> selectedParts.none { it.trackId == track.trackId } }
        ) return historical()
        // The narrowed page has no next cursor and only the selected segment.
        val page = whole.page.copy(
            next = null,
            segments = listOf(selected.copy(parts = selectedParts))
        )
        // The asset map is cut down to the selected parts plus each track's init segment.
        val wanted = selectedParts.map { it.asset.assetId }.toSet() +
            selected.tracks.map { it.init.assetId }
        return Listing.Page(page, whole.assets.filterKeys { it in wanted })
    }

    /** All sealed assets of the run, across its source lanes. */
    suspend fun assets(
        execution: IntervalExecution?,
        cameraId: String,
        riderId: String
    ): Map<String, SealedAsset>? {
        // A refused caller gets null instead of a refusal reason.
        if (refusal(execution, cameraId, riderId) != null) return null
        // A combined run is walked once per source lane.
        val lanes = if (execution!!.outputGroup == null) {
            listOf(execution)
        } else {
            listOf(ReplaySource.SCREEN, ReplaySource.CAMERA).map { CombinedRuns.view(execution, it) }
        }
        var assets = emptyMap<String, SealedAsset>()
        for (lane in lanes) {
            // Maps are merged in lane order, so a camera-lane entry replaces a screen-lane entry
            // with the same asset id.
            assets = assets + walk(lane, null, Int.MAX_VALUE).assets
        }
        return assets
    }

    fun refusal(execution: IntervalExecution?, cameraId: String, riderId: String): Refusal? =
        when {
            // The run must exist, belong to this camera, and list this camera among its targets.
            execution == null || execution.cameraId != cameraId ||
                cameraId !in execution.plan.targetCameraIds -> Refusal.UNKNOWN_RUN
            execution.plan.riderDeviceId != riderId -> Refusal.NOT_RUN_RIDER
            else -> null
        }

    /**
     * Lists a preview lease's single stream like a run, with at most 512 parts per historical page
     * and 256 at the live edge.
     */
    suspend fun listPreview(
        lease: PreviewLease?,
        cameraId: String,
        viewerId: String,
        now: CameraInstant,
        revision: Long,
        after: String?,
        startAtLiveEdge: Boolean = false
    ): Listing {
        previewRefusal(lease, cameraId, viewerId, now)?.let { return Listing.Refused(it) }
        // previewRefusal returns UNKNOWN_PREVIEW for a null lease, so the lease is non-null here.
        val current = lease!!
        val cursor = if (after == null) null else try {
            ReplayCursor.parse(after)
        } catch (e: IllegalArgumentException) {
            return Listing.Refused(Refusal.INVALID_CURSOR)
        }
        val run = previewScope(current, cameraId, revision)
        // A preview scope has at most one segment, so any cursor ordinal above 0 is refused.
        if (cursor != null && cursor.ordinal >= run.segments.size) {
            return Listing.Refused(Refusal.INVALID_CURSOR)
        }
        suspend fun historical(): Listing {
            val walk = walk(run, cursor, 512)
            return Listing.Page(walk.page, walk.assets)
        }
        if (!startAtLiveEdge || after != null) {
            return historical()
        }
        // initialWindow gets the full unlimited walk and falls back to the historical page from
        // the start, since the cursor is null on this path.
        return initialWindow(walk(run, null, Int.MAX_VALUE), LIVE_WINDOW_PARTS, ::historical)
    }

    /** All sealed assets of the preview at this revision. */
    suspend fun previewAssets(
        lease: PreviewLease?,
        cameraId: String,
        viewerId: String,
        now: CameraInstant,
        revision: Long
    ): Map<String, SealedAsset>? {
        if (previewRefusal(lease, cameraId, viewerId, now) != null) return null
        // The asset map comes from an unlimited walk of the lease's single stream at the given
        // revision.
        val run = previewScope(lease!!, cameraId, revision)
        return walk(run, null, Int.MAX_VALUE).assets
    }

    private fun previewScope(
        lease: PreviewLease,
        cameraId: String,
        revision: Long
    ): SelectionScope {
        // A stream segment exists only once the lease names both a stream and an execution;
        // without them the scope has no segments and is not reconciled.
        val stream = if (lease.streamId != null && lease.executionId != null) {
            StreamSegment(
                streamId = lease.streamId,
                executionId = lease.executionId,
                bootId = lease.cameraBootId,
                fromElapsedMs = lease.openedElapsedMs
            )
        } else null
        // Revision is raised to at least 1, and a preview is never terminal, so its pages stay
        // pending instead of becoming complete or unavailable.
        return SelectionScope(
            target = PlaybackTarget.Preview(cameraId, lease.key),
            revision = maxOf(1L, revision),
            status = IntervalStatus.ACCEPTED,
            segments = listOfNotNull(stream),
            terminal = false,
            reconciled = stream != null,
            stableBefore = null,
            coverageOverflow = false,
            window = { boot ->
                if (boot == lease.cameraBootId) Pair(lease.openedElapsedMs, null) else null
            }
        )
    }

    /**
     * Checks run in order: a missing lease or another camera, then the wrong viewer, then a lease
     * for which due(now) is false.
     */
    fun previewRefusal(
        lease: PreviewLease?,
        cameraId: String,
        viewerId: String,
        now: CameraInstant
    ): Refusal? = when {
        lease == null || lease.cameraId != cameraId -> Refusal.UNKNOWN_PREVIEW
        lease.viewerDeviceId != viewerId -> Refusal.NOT_PREVIEW_VIEWER
        !lease.due(now) -> Refusal.PREVIEW_ENDED
        else -> null
    }

    /**
     * Returns the first recorded loss on this track that contains from and extends at least
     * through through; with losses 3..9 and from 5, through 8 matches while through 12 does not.
     */
    private fun lostSpan(
        end: StreamEnd?,
        trackId: Int,
        from: Long,
        through: Long
    ): LostRange? = end?.lost?.firstOrNull {
        it.trackId == trackId && it.fromSeq <= from && from <= it.toSeq &&
            it.toSeq >= through
    }

    /**
     * Converts the part's duration from track ticks to microseconds and adds it to its first
     * sample time: 90_000 ticks at timescale 90_000 starting at 2_000_000 µs ends at 3_000_000 µs.
     */
    private fun endUs(asset: SealedAsset, timescale: Long): Long =
        asset.firstSampleElapsedUs!! +
            asset.durationTicks!! * 1_000_000 / timescale

    /**
     * Reads one track from requestedFrom, bounded by requestedTo when given; dependencyCover pulls
     * in the decoding chain before a dependent first part.
     */
    private suspend fun trackSpan(
        streamId: String,
        track: IndexedTrack,
        requestedFrom: Long,
        requestedTo: Long?,
        end: StreamEnd?,
        dependencyCover: Boolean
    ): Span {
        val trackId = track.trackId
        // last is null when no stream end exists, and 0 when the end declares nothing for this
        // track.
        val last = end?.let { it.lastPartSeq[trackId] ?: 0L }
        // A stream end that declares no parts for this track means the track is finished with
        // nothing to list.
        if (last == 0L) return Span(null, null, true, null, null, null, null, emptyList())
        // Nothing stored yet: the track is unfinished, and a declared end lets a loss covering
        // 1..last be reported.
        val highest = facts.lastPart(streamId, trackId)
            ?: return Span(
                null,
                null,
                false,
                null,
                last?.let { lostSpan(end, trackId, 1, it) },
                null,
                null,
                emptyList()
            )
        val raw = facts.partsReaching(streamId, trackId, requestedFrom, WINDOW_PARTS)
        // No part reaches the requested time: the track is finished only when the stored parts
        // already reach the declared last part; otherwise the gap after the highest stored part is
        // checked for a loss.
        val first = raw.firstOrNull() ?: return if (last != null && highest >= last) {
            Span(null, null, true, null, null, null, null, emptyList())
        } else {
            Span(
                null,
                null,
                false,
                null,
                last?.let { lostSpan(end, trackId, highest + 1, it) },
                null,
                null,
                emptyList()
            )
        }
        val firstSeq = first.partSequence!!
        // A first part that starts after the requested time needs its
        // predecessor stored; otherwise the gap below it is reported.
        if (firstSeq != 1L && first.firstSampleElapsedUs!! > requestedFrom) {
            val dependency = facts.parts(streamId, trackId, firstSeq - 1L, firstSeq - 1L)
            if (dependency.isEmpty()) {
                // The loss looked up starts one past the part number facts.lastPart returns when
                // asked below firstSeq, or at 1 when it returns null.
                val available = facts.lastPart(streamId, trackId, firstSeq) ?: 0L
                return Span(
                    null,
                    null,
                    false,
                    null,
                    lostSpan(end, trackId, available + 1, firstSeq - 1L),
                    null,
                    null,
                    emptyList()
                )
            }
        }
        // Audio and other tracks, or an independently decodable first part, need no preceding
        // chain.
        val preceding = if (!dependencyCover || first.independent) {
            emptyList()
        } else {
            // A dependent part that names no dependency cannot be decoded, so the track waits with
            // no loss to report.
            val dependency = first.dependencyStartPart
                ?: return Span(null, null, false, null, null, null, null, emptyList())
            val resolved = facts.parts(streamId, trackId, dependency, firstSeq - 1L)
            val complete = resolved.firstOrNull()
            // The stored chain must begin exactly at the named dependency part.
            if (complete == null) {
                return Span(
                    null,
                    null,
                    false,
                    null,
                    lostSpan(end, trackId, dependency, dependency),
                    null,
                    null,
                    emptyList()
                )
            }
            // The chain read may begin later than the dependency when that part is not stored;
            // this is reported as a loss at the dependency.
            if (complete.partSequence != dependency) {
                return Span(
                    null,
                    null,
                    false,
                    null,
                    lostSpan(end, trackId, dependency, dependency),
                    null,
                    null,
                    emptyList()
                )
            }
            // The dependency part itself has to be independently decodable.
            if (!complete.independent) return Span(null, null, false, null, null, null, null, emptyList())
            resolved
        }
        // The chain parts come before the reaching parts, and the chain ends at firstSeq - 1, so
        // the list stays in sequence order.
        val contiguous = preceding + raw
        val start = contiguous.first().partSequence!!
        // Length of the run of consecutive sequence numbers from the start.
        var cover = 1
        // Counting stops at the first gap: for sequences 5, 6, 7, 9 the cover is 3 and reached is
        // 7.
        while (cover < contiguous.size &&
            contiguous[cover].partSequence ==
            contiguous[cover - 1].partSequence!! + 1L
        ) {
            cover += 1
        }
        val reached = contiguous[cover - 1].partSequence!!
        // stable is the first part starting at or after the requested end; it and every later part
        // fall outside the window.
        val stable = requestedTo?.let { beyond ->
            contiguous.firstOrNull { it.firstSampleElapsedUs!! >= beyond }?.partSequence
        }
        // Finished when the consecutive run already reaches past the window end, or reaches the
        // declared last part.
        val bounded = stable != null && reached >= stable
        val finalPart = last != null && reached >= last
        // Visible parts stop before the stable part: with stable 7 and reached 9 the end is 6;
        // with no stable part it is reached.
        val visibleEnd = if (stable != null && stable - 1L < reached) stable - 1L else reached
        // reachUs uses the last consecutive part even when that part lies beyond visibleEnd.
        return Span(
            start = start,
            end = visibleEnd,
            done = bounded || finalPart,
            reachUs = endUs(contiguous[cover - 1], track.timescale),
            lost = if (bounded || finalPart) {
                null
            } else {
                // An unfinished track reports a loss only when one begins right after the
                // consecutive run.
                lostSpan(end, trackId, reached + 1, reached + 1)
            },
            firstSeq = firstSeq,
            firstUs = first.firstSampleElapsedUs,
            parts = contiguous.subList(0, cover).filter {
                it.partSequence!! <= visibleEnd
            }
        )
    }

    /**
     * Gives the planned window for a boot in milliseconds, or null when the run has none for it or
     * the uncertainty is unknown or negative.
     */
    private fun windowOn(run: IntervalExecution, bootId: String): Pair<Long, Long?>? {
        val start = run.plannedStartMs
        val uncertainty = run.boundaryUncertaintyMs
        // The current mapping wins when it is for this boot and both its start and a non-negative
        // uncertainty are present.
        if (run.mappedBootId == bootId && start != null && uncertainty != null && uncertainty >= 0) {
            return Pair(start, run.desiredEndMs)
        }
        // Otherwise the latest earlier mapping for the boot is used, again only with a
        // non-negative uncertainty.
        val prior = run.priorMappedWindows.lastOrNull { it.bootId == bootId }
            ?: return null
        return if (prior.uncertaintyMs >= 0) Pair(
            prior.plannedStartMs,
            prior.desiredEndMs
        ) else null
    }

    private suspend fun judgeAll(run: SelectionScope): List<Judged> {
        val strict = run.segments.mapIndexed { ordinal, segment ->
            judge(run, ordinal, segment, wide = false)
        }
        // Widened judgment is tried only when a finished, reconciled run lists
        // nothing under strict judgment and some segment has an end.
        val allEmpty = run.terminal && run.reconciled && strict.all {
            // A segment counts as empty when judged EMPTY with no loss, or when it is covered and
            // untruncated but lists no part.
            it.bound.disposition == ReplayDisposition.EMPTY && it.lost == null ||
                it.span?.let { s ->
                    s.covered && s.truncation == null && s.listed.isEmpty()
                } == true
        }
        // Widening needs at least one segment with an end, since judge only widens a segment whose
        // end lies after its start.
        if (!allEmpty ||
            run.segments.none { it.toElapsedMs != null }
        ) return strict
        val grace = run.segments.mapIndexed { ordinal, segment ->
            judge(run, ordinal, segment, wide = true)
        }
        // The widened result is used only if it lists a part somewhere; otherwise the strict
        // judgments stand.
        return if (grace.any { it.span?.listed?.isNotEmpty() == true }) grace else strict
    }

    /**
     * Judges one segment, checking in order: stream identity, declared video against registered
     * pictures, a time window for the boot, playable timing, and then the time range; the wide
     * pass ignores the run window.
     */
    private suspend fun judge(
        run: SelectionScope,
        ordinal: Int,
        segment: StreamSegment,
        wide: Boolean
    ): Judged {
        val stream = facts.stream(segment.streamId)
        val timing = stream?.timing ?: ReplayTiming.PENDING
        // A stored stream whose execution or boot differs from the segment's is refused as
        // untrusted.
        if (stream != null &&
            (stream.executionId != segment.executionId || stream.bootId != segment.bootId)
        ) {
            return judgeRefused(timing, ordinal, segment, "segment_identity_contradictory")
        }
        // Video parts registered for the stream, against the video parts the
        // stream end declares.
        val pictures = stream?.pictureParts ?: 0
        val end = segment.streamEnd
        // Track id 1 is the video track throughout this code; last is null without a stream end.
        val last = end?.let { it.lastPartSeq[1] ?: 0L }
        // A stream end declaring no video is a no-video segment, unless video parts were
        // registered, which contradicts it.
        if (last != null && last <= 0L) {
            if (pictures != 0) {
                return judgeRefused(timing, ordinal, segment, "stream_end_contradictory")
            }
            return judgeNoVideo(ordinal, segment, null)
        }
        // Declared video with nothing registered is empty when the loss is recorded.
        if (last != null && pictures == 0) {
            val lost = lostSpan(segment.streamEnd, 1, 1, last)
            if (lost != null) return judgeNoVideo(ordinal, segment, lost)
        }
        val window = run.window(segment.bootId)
            ?: return Judged(judgeUnknown(timing, ordinal, segment, null), missing = true)
        // ASSURED timing always plays; SCREEN timing plays only where the scope allows it.
        val playable = timing == ReplayTiming.ASSURED ||
            (timing == ReplayTiming.SCREEN && run.screenAllowed)
        if (!playable) {
            return Judged(
                judgeUnknown(timing, ordinal, segment, null),
                blocking = if (timing == ReplayTiming.PENDING) {
                    ReplayTiming.PENDING
                } else ReplayTiming.UNTRUSTED
            )
        }
        // Millisecond bounds become microseconds to match part sample times.
        val segmentFrom = segment.fromElapsedMs * 1_000L
        val segmentTo = segment.toElapsedMs?.times(1_000L)
        val windowFrom = window.first * 1_000L
        val windowEnd = window.second?.times(1_000L)
        if (wide && segmentTo != null && segmentTo > segmentFrom) {
            // Extend the segment to the first video part starting at or after its
            // end, when that part starts less than five seconds later.
            val probed = facts.partsReaching(segment.streamId, 1, segmentTo, 2)
            // At most two video parts reaching the segment end are probed; the first starting at
            // or after the end decides the extension.
            val overlap = probed.firstOrNull { it.firstSampleElapsedUs!! >= segmentTo }
            val grace = overlap?.firstSampleElapsedUs
                ?.takeIf { it < segmentTo + WIDE_SLACK_US }
            // The end is set one microsecond past that part's start so the part itself is
            // included: a segment ending at 10_000_000 µs with the next part at 12_500_000 µs
            // grows to 12_500_001; a part at 15_000_000 or later is out of slack and the end
            // stays.
            val grown = if (grace != null) grace + 1L else segmentTo
            return span(ordinal, segment, stream, segmentFrom, grown)
        }
        // The strict range is the overlap of segment and window: the later start and the earlier
        // of the ends that exist.
        val from = maxOf(segmentFrom, windowFrom)
        var to: Long? = when {
            segmentTo == null -> windowEnd
            windowEnd == null || segmentTo < windowEnd -> segmentTo
            else -> windowEnd
        }
        // An empty or inverted overlap is widened to one microsecond so spans still get a proper
        // range: from 8_000_000 and to 7_000_000 becomes to 8_000_001.
        if (to != null && to <= from) to = from + 1L
        return span(ordinal, segment, stream, from, to)
    }

    private fun judgeUnknown(
        timing: ReplayTiming,
        ordinal: Int,
        segment: StreamSegment,
        reason: String?
    ): ReplayBound = ReplayBound(
        ordinal,
        segment.streamId,
        ReplayDisposition.UNKNOWN,
        null,
        null,
        false,
        timing,
        0L,
        reason
    )

    /** A segment with no playable video, carrying the recorded loss if any. */
    private fun judgeNoVideo(
        ordinal: Int,
        segment: StreamSegment,
        lost: LostRange? = null
    ): Judged = Judged(
        ReplayBound(
            ordinal,
            segment.streamId,
            ReplayDisposition.EMPTY,
            null,
            null,
            false,
            ReplayTiming.NO_VIDEO,
            0L,
            null,
            ReplayEmptyReason.NO_VIDEO
        ),
        lost = lost
    )

    /**
     * The bound always reports UNTRUSTED; the reason is kept only when the stream's own timing was
     * not already UNTRUSTED.
     */
    private fun judgeRefused(
        timing: ReplayTiming,
        ordinal: Int,
        segment: StreamSegment,
        reason: String
    ): Judged = Judged(
        judgeUnknown(
            ReplayTiming.UNTRUSTED,
            ordinal,
            segment,
            reason.takeIf { timing != ReplayTiming.UNTRUSTED }
        ),
        blocking = ReplayTiming.UNTRUSTED
    )

    /**
     * Builds the segment's listing from its declared tracks, with video read first to fix the
     * shared start time.
     */
    private suspend fun span(
        ordinal: Int,
        segment: StreamSegment,
        stream: IndexedStream?,
        from: Long,
        to: Long?
    ): Judged {
        val end = segment.streamEnd
        val streamId = segment.streamId
        val timing = stream?.timing ?: ReplayTiming.PENDING
        val unknown = ReplayBound(
            ordinal, streamId, ReplayDisposition.UNKNOWN, null, null, false,
            timing, 0L, "media_awaited"
        )
        // Declared tracks come from the stream end; without one, an unknown stream waits, and a
        // known one expects track 1 plus track 2 when audio is enabled.
        val declared: List<Int> = end?.lastPartSeq?.keys?.sorted() ?: when {
            stream == null -> return spanWait(unknown, null)
            stream.audioEnabled -> listOf(1, 2)
            else -> listOf(1)
        }
        val resolved = ArrayList<Pair<IndexedTrack, SealedAsset>>()
        for (id in declared) {
            val track = stream?.tracks?.firstOrNull { it.trackId == id }
            val init = track?.init
            // A declared track without an indexed track or init segment makes the segment wait,
            // truncated only when a loss covers that track's declared parts 1..last.
            if (track == null || init == null) {
                val truncation = end
                    ?.let { lostSpan(it, id, 1, it.lastPartSeq.getValue(id)) }
                    ?.let { ReplayTruncation(ordinal, id, 1, it.reason) }
                return spanWait(unknown, truncation)
            }
            resolved += track to init
        }
        // Only the first video-kind track gets a dependency chain; the anchor is null when no
        // resolved track is video.
        val video = resolved.firstOrNull { it.first.kind == TrackKind.VIDEO }
        val anchor = video?.let {
            trackSpan(streamId, it.first, from, to, end, dependencyCover = true)
        }
        // Video counts only when its span reaches at least its first part.
        val exactVideo = anchor != null && anchor.start != null &&
            anchor.end!! >= anchor.firstSeq!!
        // When the first reaching video part starts before from, the segment start moves back to
        // it so other tracks start from the same point.
        val effectiveFrom = if (exactVideo && anchor.firstUs!! < from)
            anchor.firstUs else from
        // Video keeps its own span; every other track is read from the same origin.
        val listed = resolved.map { (track, init) ->
            val span = if (track === video?.first) anchor!! else
                trackSpan(streamId, track, effectiveFrom, to, end, dependencyCover = false)
            // Every non-video track is read from effectiveFrom without a dependency chain, while
            // the video track reuses the anchor span.
            Listed(track, init, span)
        }
        // Truncation comes from the first track in declared order that reports a loss.
        val truncation = listed.firstOrNull { it.span.lost != null }?.let {
            ReplayTruncation(
                ordinal, it.track.trackId, it.span.lost!!.fromSeq, it.span.lost.reason
            )
        }
        val unfinished = listed.filter { !it.span.done }
        // A segment is covered only when it has an end and every track is finished.
        val covered = to != null && unfinished.isEmpty()
        // Without exact video, or when an unfinished track has no parts at all, a covered segment
        // plays its plain range with nothing listed and any other segment waits.
        if (!exactVideo || unfinished.any { it.span.start == null }) {
            return if (covered) spanPlay(ordinal, segment, stream, from, to)
                .let { Judged(it, span = SegmentSpan(from, to, emptyList(), true, truncation, null)) }
            else spanWait(unknown, truncation)
        }
        // A covered segment plays at least to the end of its last video part.
        val finalPart = anchor.parts.last()
        val finalEnd = endUs(finalPart, video.first.timescale)
        // A covered segment ends at the later of its requested end and the end of its last visible
        // video part; an uncovered one has an open end.
        val mediaTo = if (covered) maxOf(finalEnd, to) else null
        val bound = spanPlay(ordinal, segment, stream, effectiveFrom, mediaTo)
        // Tracks that are all consecutive here have a start, so reachUs is set; the smallest reach
        // among unfinished tracks becomes the cut, and no track lists a part starting at or after
        // it.
        val stop = unfinished.minOfOrNull { it.span.reachUs!! }
        return Judged(
            bound, span = SegmentSpan(
                bound.fromUs, bound.toUs, listed.filter { it.span.start != null },
                covered, truncation, stop
            )
        )
    }

    private fun spanPlay(
        ordinal: Int,
        segment: StreamSegment,
        stream: IndexedStream?,
        from: Long,
        to: Long?
    ): ReplayBound = ReplayBound(
        ordinal,
        segment.streamId,
        ReplayDisposition.PLAY,
        from,
        to,
        false,
        stream?.timing ?: ReplayTiming.PENDING
    )

    private fun spanWait(
        unknown: ReplayBound,
        truncation: ReplayTruncation? = null
    ): Judged = Judged(
        unknown,
        span = SegmentSpan(null, null, emptyList(), false, truncation, null)
    )

    /** Common listable region, paginated independently per track. */
    private fun listable(
        span: SegmentSpan,
        after: Map<Int, Long>,
        maxParts: Int
    ): List<Row> = span.listed.flatMap { item ->
        val start = after[item.track.trackId] ?: 0L
        // The limit applies per track before merging, so two tracks with maxParts 3 can yield up
        // to six rows; walk trims the merged list.
        item.span.parts.filter { it.partSequence!! > start }.take(maxParts)
            .takeWhile { span.cutUs?.let { stop -> it.firstSampleElapsedUs!! < stop } != false }
            .map { Row(item, it) }
    }.sortedWith(compareBy({ it.part.firstSampleElapsedUs!! }, { it.listed.track.trackId }))

    private fun asset(
        streamId: String,
        track: IndexedTrack,
        part: SealedAsset
    ): ReplayAsset = ReplayAsset(
        part.assetId,
        "",
        part.sizeBytes,
        part.sha256Hex,
        streamId,
        track.trackId,
        track.kind,
        track.codecs,
        track.timescale,
        part.partSequence,
        part.decodeStartTicks,
        part.durationTicks,
        part.independent,
        Long.MAX_VALUE
    )

    /**
     * Wraps a run in a scope: terminal when the status is neither ACCEPTED nor PENDING_TIME and no
     * boundary or time mapping is pending; reconciled when no executions are unreconciled.
     */
    private suspend fun walk(
        run: IntervalExecution,
        cursor: ReplayCursor?,
        maxParts: Int
    ): Walk = walk(
        SelectionScope(
            target = PlaybackTarget.Run(ReplayRun(run.cameraId, run.key)),
            revision = run.revision,
            status = run.status,
            segments = run.segments,
            terminal = run.status != IntervalStatus.ACCEPTED &&
                run.status != IntervalStatus.PENDING_TIME &&
                !run.boundaryPending && !run.timeMappingPending,
            reconciled = run.unreconciledExecutions.isEmpty(),
            stableBefore = run.unreconciledExecutions.minOrNull(),
            coverageOverflow = run.coverageOverflow,
            // Screen timing is accepted only when the camera rides its own run alone.
            screenAllowed = run.plan.riderDeviceId == run.cameraId &&
                run.plan.targetCameraIds == setOf(run.cameraId),
            window = { bootId -> windowOn(run, bootId) }
        ),
        cursor,
        maxParts
    )

    /**
     * Walks segments in order, collecting rows from the cursor position until the page fills, a
     * segment is unfinished or truncated, or a segment cannot be judged, then sets the page state.
     */
    private suspend fun walk(
        run: SelectionScope,
        cursor: ReplayCursor?,
        maxParts: Int
    ): Walk {
        val ordinal = cursor?.ordinal ?: 0
        // The cursor keeps the last emitted sequence for track 1 and track 2; without a cursor
        // both start at 0.
        val after = mapOf(1 to (cursor?.videoSeq ?: 0L), 2 to (cursor?.audioSeq ?: 0L))
        val terminal = run.terminal
        val reconciled = run.reconciled
        val stableBefore = run.stableBefore
        val judged = judgeAll(run)
        val selected = mutableListOf<Pair<Int, List<Row>>>()
        var remaining = maxParts
        var hasMore = false
        var stopTruncation: ReplayTruncation? = null
        var stopCovered = true
        // allVisited is true only while the last examined segment was fully handled; an empty
        // segment list leaves it true.
        var allVisited = true
        var waiting: Int? = null
        var anyListable = false
        for (index in run.segments.indices) {
            allVisited = false
            // Segments from executions above stableBefore are not settled yet, so the listing
            // stops uncovered.
            if (stableBefore != null && run.segments[index].executionId > stableBefore) {
                stopCovered = false
                break
            }
            val span = judged[index]
            if (span.bound.disposition == ReplayDisposition.EMPTY) {
                // A no-video segment with a recorded loss truncates the listing there; without a
                // loss it is skipped.
                if (span.lost != null) {
                    stopCovered = false
                    stopTruncation = ReplayTruncation(index, 1, 1, span.lost.reason)
                    break
                }
                allVisited = true
                continue
            }
            if (span.bound.disposition == ReplayDisposition.UNKNOWN) {
                stopCovered = false
                // A missing window on a run marked as coverage overflow is reported as a
                // truncation instead of waiting.
                if (span.missing && run.coverageOverflow) {
                    stopTruncation = ReplayTruncation(index, 1, 1, "coverage_overflow")
                    break
                }
                // Untrusted timing is recorded as waiting, which can later make the page truncated
                // or unavailable on a terminal run.
                if (span.blocking == ReplayTiming.UNTRUSTED) {
                    waiting = index
                    break
                }
                stopTruncation = span.span?.truncation
                break
            }
            val body = span.span!!
            // anyListable is checked on every played segment, including those before the cursor,
            // so later pages keep the same state.
            if (listable(body, emptyMap(), 1).isNotEmpty()) anyListable = true
            // Segments before the cursor ordinal are judged but contribute no rows.
            if (index >= ordinal) {
                // Probe one row beyond the page size to learn whether more
                // remain after the last returned part.
                val raw = listable(
                    body,
                    if (index == ordinal) after else emptyMap(),
                    if (remaining == Int.MAX_VALUE) remaining else remaining + 1
                )
                // With 3 rows remaining and 4 found, 3 are returned and hasMore is set;
                // Int.MAX_VALUE is passed as is so adding one cannot overflow.
                val rows = if (raw.size > remaining) raw.take(remaining).also { hasMore = true } else raw
                // When remaining is 0, a later segment with any row adds an entry with no rows,
                // which makes the next cursor point at that segment's start.
                selected += index to rows
                remaining -= rows.size
            }
            stopTruncation = body.truncation
            stopCovered = body.covered
            // The walk stops after a segment that filled the page, is not covered, or is
            // truncated.
            if (hasMore || !stopCovered || stopTruncation != null) break
            allVisited = true
        }
        // emitted starts from the cursor and ends as the last sequence per track of the last
        // listed segment, which becomes the next cursor.
        val emitted = HashMap<Int, Long>(after)
        val assets = HashMap<String, SealedAsset>()
        val page = selected.map { (index, rows) ->
            if (index != ordinal) {
                // A segment other than the cursor's starts its tracks from 0 again.
                emitted[1] = 0L
                emitted[2] = 0L
            }
            val body = judged[index].span!!
            val streamId = run.segments[index].streamId
            // Init segments of every listed track go in the asset map even when the track has no
            // rows on this page.
            body.listed.forEach { assets[it.init.assetId] = it.init }
            rows.forEach {
                assets[it.part.assetId] = it.part
                emitted[it.listed.track.trackId] = it.part.partSequence!!
            }
            // fromUs is set for every played segment that reaches this point.
            ReplaySegment(
                index,
                streamId,
                body.fromUs!!,
                body.toUs,
                body.listed.map { listed ->
                    ReplayTrack(
                        listed.track.trackId,
                        listed.track.kind,
                        listed.track.codecs,
                        listed.track.timescale,
                        asset(streamId, listed.track, listed.init)
                    )
                },
                rows.map { ReplayPart(asset(streamId, it.listed.track, it.part), it.part.firstSampleElapsedUs!!) }
            )
        }
        // The tail is reached only when the last segment was fully visited, covered and
        // untruncated, and no execution is unreconciled.
        val tail = stopCovered && allVisited && stopTruncation == null && reconciled
        // On a finished run whose coverage overflowed, the truncation is placed one past the last
        // segment.
        val overflow = if (terminal && tail && !hasMore && run.coverageOverflow) {
            ReplayTruncation(run.segments.size, 1, 1, "coverage_overflow")
        } else null
        val untrusted = waiting != null && terminal
        // A segment truncation wins; otherwise untrusted timing on a terminal run truncates only
        // when something was listable, and overflow comes last.
        val finalTruncation = stopTruncation
            ?: if (untrusted && anyListable) ReplayTruncation(
                waiting, 1, 1, "timing_untrusted"
            ) else overflow
        // Untrusted timing with nothing listable, or a finished run with nothing listable, is
        // unavailable; a finished tail is complete; anything else stays pending.
        val state = when {
            finalTruncation != null -> ReplayMediaState.TRUNCATED
            untrusted -> ReplayMediaState.UNAVAILABLE
            terminal && tail && !anyListable && !hasMore -> ReplayMediaState.UNAVAILABLE
            terminal && tail -> ReplayMediaState.COMPLETE
            else -> ReplayMediaState.PENDING
        }
        val unavailable = state == ReplayMediaState.UNAVAILABLE
        // An unavailable page carries no cursor, no segments and no assets.
        val next = if (hasMore && !unavailable) {
            ReplayCursor(
                page.last().ordinal,
                emitted.getValue(1),
                emitted.getValue(2)
            ).toString()
        } else null
        return Walk(
            ReplayManifestPage(
                run.target,
                run.revision,
                run.status,
                state,
                finalTruncation,
                0L,
                next,
                if (unavailable) emptyList() else page,
                if (unavailable && untrusted) "timing_untrusted" else null,
                judged.map { it.bound }
            ),
            if (unavailable) emptyMap() else assets
        )
    }
}
