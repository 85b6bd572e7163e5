/*
 * Keeps the segments of one playback target in ordinal order, each holding its tracks' parts keyed
 * by sequence number. accept() checks each manifest page and may mark the cursor stale or
 * unavailable. Otherwise it merges new parts through merge(), moves the paging cursor, and then
 * resolves the live join, the presentable range and the step to the next segment. bounds() derives
 * the playing segment's [start, end) range from its origin, the published start, the resume or
 * join position and the video tail; projection(), seekRange(), presents() and initialPositionUs
 * build on it. Every public member synchronizes on the instance, and after fence() or a
 * withdrawing page, gone() holds and most queries return null or false.
 */
package video.pose.core.media

import video.pose.core.interval.IntervalStatus

/**
 * Ordered cursor over the segments of one playback target. It merges manifest pages, tracks the
 * playing segment and retires parts that fall behind the rewind window.
 */
internal class IndexedPlaybackCursor(
    val selection: IndexedPlaybackSelection,
    resume: ReplayResume? = null,
    private val presentsSound: Boolean = true,
    joinsLive: Boolean = true,
    private val rewindUs: Long = 0,
) {
    /**
     * parts are keyed by sequence number; floor is the highest sequence retired so far and only
     * grows.
     */
    private class Track(var meta: ReplayTrack) {
        val parts = sortedMapOf<Long, ReplayPart>()
        var floor = 0L

        /**
         * When parts 5..9 are held, tail is 9 and head is 4; once retirement has emptied the track
         * with floor 4, both are 4.
         */
        val tail get() = if (parts.isEmpty()) floor else parts.lastKey()
        val head get() = if (parts.isEmpty()) floor else parts.firstKey() - 1
    }

    /**
     * positionUs only moves forward through maxOf; given is set once projection() hands the
     * segment out, after which merge keeps its origin and end() lets endUs only shrink; epoch is
     * compared with the bound's withdrawalEpoch in withdrawn().
     */
    private class Segment(var meta: ReplaySegment) {
        val tracks = linkedMapOf<Int, Track>()
        var origin: OriginalOriginBounds? = null
        var positionUs = 0L
        var over = false
        /** Set when the resume or join position already lies past the segment's presentable range. */
        var resumedOver = false
        var given = false
        var epoch = 0L
        var endUs = OPEN_END
    }

    private class Merged(
        val tracks: Map<Int, ReplayTrack>,
        val parts: Map<Int, List<ReplayPart>>,
        val origin: OriginalOriginBounds?,
    )

    /**
     * Entries below the playing ordinal are cleared by nextSegment() and join() through headMap.
     */
    private val segments = sortedMapOf<Int, Segment>()
    /**
     * Counts each newly inserted part sequence once; a resent part does not count.
     */
    private var admitted = 0L
    private var playing: Int = resume?.ordinal ?: 0
    /**
     * unplayed is the ordinal playback restarts from when nothing is held or a page is refused.
     */
    private var unplayed = playing
    private var bounds: Map<Int, ReplayBound> = emptyMap()
    /**
     * Paging cursor; accept() moves it only when the page answers this same cursor.
     */
    private var appendAfter: String? = null
    private var moreNow = false
    private val resume = resume
    /**
     * A live join is attempted only when there is no resume position.
     */
    private var joinPending = resume == null && joinsLive
    /**
     * -1 means no join happened, so joinedAtUs is null.
     */
    private var joinOrdinal = -1
    private var joinUs = 0L
    var mediaState = ReplayMediaState.PENDING
        @Synchronized get
        private set
    var truncation: ReplayTruncation? = null
        @Synchronized get
        private set
    private var status: IntervalStatus? = null
    private var version: Long? = null
    private var why: String? = null
    private var fenced = false
    private var outdated = false
    private var outdatedBy: String? = null
    private var trimmedSeen = false
    private var soundWithheld = false

    init {
        // The rewind window must lie between 0 and 120_000_000 µs.
        require(rewindUs in 0..120_000_000L)
    }

    val runActive @Synchronized get() = !gone() && status == IntervalStatus.ACCEPTED
    /**
     * Any known status other than ACCEPTED or PENDING_TIME ends the run.
     */
    val runEndedByStatus @Synchronized get() = status != null && status != IntervalStatus.ACCEPTED &&
        status != IntervalStatus.PENDING_TIME
    /** Maps a projection-relative time to capture time using the middle of the playing segment's origin. */
    @Synchronized fun capturedUs(timeUs: Long): Long? = segments[playing]
        ?.origin
        ?.let { (it.earliestUs + it.latestUs) / 2 + timeUs }
    val joining @Synchronized get() = joinPending
    val joinedAtUs @Synchronized get() = if (joinOrdinal >= 0) joinUs else null
    val reason @Synchronized get() = why
    val stale @Synchronized get() = outdated
    val staleCause @Synchronized get() = outdatedBy
    val withholdsSound @Synchronized get() = soundWithheld

    /**
     * The bound playback is waiting for. An unresolved non-PLAY bound before the playing ordinal
     * wins. Otherwise it is null while the playing segment is held and not over. Example: segment
     * 3 is over, bound 4 is passed over, and 5 is listed but not held, so bound 5 is returned.
     */
    val awaited: ReplayBound? @Synchronized get() {
        if (gone()) return null
        barrier(bounds.values, playing)?.let { return it }
        val held = segments[playing]
        if (held != null && !held.over) return null
        var ordinal = if (held != null) playing + 1 else playing
        while (bounds[ordinal]?.passedOver == true) ordinal++
        return bounds[ordinal].takeIf { segments[ordinal] == null }
    }

    /**
     * The isNotEmpty check keeps the result false before any bound is known.
     */
    val provesNoVideo: Boolean @Synchronized get() = bounds.isNotEmpty() && bounds.values.all { it.provesNoVideo }
    /** The playing segment currently has a presentable range. */
    val presentable: Boolean @Synchronized get() = bounds() != null
    val offering @Synchronized get() = !gone()
    @Synchronized fun <T> whileOffering(block: () -> T): T? = if (gone()) null else block()
    val shortened @Synchronized get() = trimmedSeen
    val resumedAtEnd @Synchronized get() = !gone() && segments[playing]?.resumedOver == true && runEnded
    @Synchronized fun streamIds(): Set<String> = segments.values.mapTo(HashSet()) { it.meta.streamId }

    /** The playing segment's position, else the given resume when it names the playing ordinal. */
    @Synchronized fun resume(): ReplayResume {
        segments[playing]?.let {
            return ReplayResume(playing, it.meta.streamId, it.positionUs)
        }
        // Resume values are used only for their own ordinal; otherwise the stream id is null and
        // the position is 0.
        return ReplayResume(
            playing,
            resume?.streamId.takeIf { resume != null && playing == resume.ordinal },
            resume?.takeIf { playing == it.ordinal }?.positionUs ?: 0,
        )
    }

    val admittedParts @Synchronized get() = admitted
    val retainedParts @Synchronized get() = segments.values.sumOf { segment ->
        segment.tracks.values.sumOf { it.parts.size }
    }
    val after @Synchronized get() = appendAfter
    val paging @Synchronized get() = moreNow
    /**
     * Asks for more pages while the range is not yet presentable or at most 512 parts lie ahead
     * across all tracks.
     */
    val wantsAppend @Synchronized get() = !gone() && moreNow && (bounds() == null || ahead(false) <= 512)
    val wantsPoll @Synchronized get() = !gone() && !moreNow && mediaState == ReplayMediaState.PENDING
    val partsAhead @Synchronized get() = ahead(true)
    val playingOrdinal @Synchronized get() = playing
    val hasNextSegment @Synchronized get() = segments.keys.any { it > playing }
    /**
     * True only once paging is finished, the media state is no longer PENDING, and no later
     * segment is held.
     */
    val runEnded @Synchronized get() = !fenced && settled() && segments.keys.none { it > playing }

    private fun gone() = fenced || outdated
    private fun settled() = !moreNow && mediaState != ReplayMediaState.PENDING
    /**
     * Earlier segments count 0 and later segments count every part. The playing segment counts
     * only parts decoding at or after its position.
     */
    private fun ahead(presentedOnly: Boolean) = segments.entries.sumOf { (ordinal, segment) ->
        if (ordinal < playing) return@sumOf 0
        segment.tracks.values.filter { !presentedOnly || it.presented() }.sumOf { track ->
            if (ordinal > playing) track.parts.size else track.parts.values.count {
                ticksUs(it.decodeStartTicks, track.meta.timescale) >= segment.positionUs
            }
        }
    }

    /**
     * fenced is never cleared, so the cursor stays gone from then on.
     */
    @Synchronized fun fence() {
        fenced = true
        segments.clear()
    }

    /** Merges one manifest page; false means paging restarts from the reset [after] cursor. */
    @Synchronized fun accept(page: ReplayManifestPage, requestedAfter: String?): Boolean {
        // Once gone, pages are ignored without restarting paging.
        if (gone()) return true
        require(page.target == selection.target) { "page of another playback target" }
        // Each listed segment must come with a bound that holds it.
        val listedBounds = page.bounds.associateBy { it.ordinal }
        require(page.segments.all { listedBounds[it.ordinal]?.holds(it) == true }) {
            "a listed segment without its bounds"
        }
        /** A page that withdraws held segments leaves the cursor stale. */
        withdrawn(page, listedBounds)?.let { reason ->
            outdated = true
            outdatedBy = reason
            // Nothing from the withdrawing page is merged.
            return true
        }
        // No listed segment may lie after a bound that is still unresolved.
        require(page.segments.all { barrier(page.bounds, it.ordinal) == null }) {
            "a segment listed beyond an unresolved one"
        }
        // A final UNAVAILABLE page reaches here only with no segments held, because withdrawn()
        // returns "timing" for it otherwise; playing then rewinds to unplayed and skips
        // passed-over ordinals.
        if (refuses(page)) {
            status = page.status
            version = page.coverageVersion
            moreNow = false
            mediaState = ReplayMediaState.UNAVAILABLE
            truncation = null
            why = page.reason
            bounds = listedBounds
            playing = unplayed
            while (listedBounds[playing]?.passedOver == true) playing++
            return true
        }
        /** With nothing held, playback continues from the first unplayed ordinal. */
        if (segments.isEmpty()) playing = unplayed
        /** A changed coverage version while paging restarts paging from the playback position. */
        if (
            moreNow &&
            version != null &&
            version != page.coverageVersion
        ) {
            // The new version is stored and the cursor moves back to the playing segment;
            // returning false tells the caller to re-page, and nothing is merged.
            version = page.coverageVersion
            appendAfter = playbackAfter()
            return false
        }

        // Every merge runs before any state changes, so a page that fails a require leaves the
        // cursor untouched.
        val pending = page.segments.filter { it.ordinal >= playing }.map { it to merge(it) }
        version = page.coverageVersion
        status = page.status
        for ((ordinal, segment) in segments) {
            // Held segments at or past playing adopt the listed end, which continues() allows only
            // to become known or shrink.
            listedBounds[ordinal]?.let { if (ordinal >= playing && it.toUs != segment.meta.toUs) segment.meta = segment.meta.copy(toUs = it.toUs) }
        }
        for ((listed, merged) in pending) {
            // Present because the earlier require found a bound for every listed segment.
            val bound = page.bounds.first { it.ordinal == listed.ordinal }
            val segment = segments.getOrPut(listed.ordinal) { Segment(listed.copy(parts = emptyList())) }
            // Parts are stored only in the tracks, so the segment's meta keeps an empty part list.
            segment.meta = listed.copy(tracks = merged.tracks.values.toList(), parts = emptyList())
            segment.epoch = bound.withdrawalEpoch
            merged.parts.forEach { (index, parts) ->
                val track = segment.tracks.getOrPut(index) { Track(merged.tracks.getValue(index)) }
                // put returns null only for a new sequence, so a resent part does not count again.
                parts.forEach { if (track.parts.put(it.seq, it) == null) admitted++ }
            }
            merged.tracks.forEach { (index, meta) ->
                segment.tracks[index]?.meta = meta
            }
            segment.origin = merged.origin
        }
        // Answers to an older cursor still merge parts but leave paging alone. On a final page the
        // cursor falls back to the tail of the last held segment, or stays as it was when nothing
        // is held.
        if (requestedAfter == appendAfter) {
            appendAfter = page.next ?: tailCursor() ?: appendAfter
            moreNow = page.next != null
            // Media state, truncation and reason are taken only from a final page.
            if (page.next == null) {
                mediaState = page.mediaState
                truncation = page.truncation
                why = page.reason
            }
        }
        bounds = listedBounds
        // Passed-over ordinals are skipped only while nothing is held for them.
        while (segments[playing] == null && listedBounds[playing]?.passedOver == true) playing++
        join()
        // Called for its side effect, which can mark the playing segment over so that
        // nextSegment() below moves on.
        bounds()
        if (segments[playing]?.over == true) nextSegment()
        if (listedBounds[playing]?.trimmed == true && segments[playing] != null) trimmedSeen = true
        if (silenced(playing)) soundWithheld = true
        return true
    }

    /** Returns why a page invalidates the held segments, or null when they continue. */
    private fun withdrawn(page: ReplayManifestPage, listed: Map<Int, ReplayBound>): String? {
        // With nothing held, no page can withdraw anything.
        if (segments.isEmpty()) return null
        if (refuses(page)) return "timing"
        val loaded = segments.filterKeys { it >= playing }
        val lastHeld = segments.lastKey()
        // An unresolved bound before the last held segment invalidates what is held after it.
        barrier(page.bounds, lastHeld)?.let { return if (it.timing.playable) "bounds" else "timing" }
        loaded.forEach { (ordinal, held) ->
            val bound = listed[ordinal] ?: return "bounds"
            // A bound that turns unplayable or changes its withdrawal epoch invalidates the held
            // segment.
            if (!bound.timing.playable || bound.withdrawalEpoch != held.epoch) return "timing"
            if (!continues(bound, held.meta)) return "bounds"
        }
        page.truncation?.let {
            // Truncation reaches held data when a later segment is held, or when track 1 or the
            // named track already holds fromSeq or beyond.
            val reachesHeld = lastHeld > it.segment ||
                segments[it.segment]?.tracks?.get(1)?.let { track -> track.tail >= it.fromSeq } == true ||
                segments[it.segment]?.tracks?.get(it.trackId)?.let { track -> track.tail >= it.fromSeq } == true
            if (reachesHeld) return if (it.reason != "timing_untrusted") "bounds" else "timing"
        }
        return null
    }

    /**
     * The lowest-ordinal bound below before that is neither PLAY nor passed over.
     */
    private fun barrier(all: Collection<ReplayBound>, before: Int) = all
        .filter { it.ordinal < before && it.disposition != ReplayDisposition.PLAY && !it.passedOver }
        .minByOrNull { it.ordinal }

    /**
     * The same ordinal, stream and start. The end must be unchanged, newly known, or moved
     * earlier: a held null end with a bound of 5_000_000 continues, but a held 5_000_000 with a
     * bound of 6_000_000 does not.
     */
    private fun continues(bound: ReplayBound, held: ReplaySegment) =
        bound.disposition == ReplayDisposition.PLAY && bound.ordinal == held.ordinal &&
            bound.streamId == held.streamId && bound.fromUs == held.fromUs &&
            (bound.toUs == held.toUs || (bound.toUs != null && (held.toUs == null || bound.toUs < held.toUs)))

    /** Moves a pending live join to the newest video part of the last held segment once it is complete. */
    private fun join() {
        if (!joinPending) return
        // While timing is pending, the join waits until the state is settled.
        if (status == IntervalStatus.PENDING_TIME && !settled()) return
        if (status == IntervalStatus.ACCEPTED && !settled()) {
            // Under ACCEPTED, the join waits until paging is drained, then requires one video
            // track with parts and parts in every track that will be presented.
            if (moreNow) return
            val ordinal = segments.keys.lastOrNull() ?: return
            val segment = segments.getValue(ordinal)
            val video = segment.tracks.values.singleOrNull {
                it.meta.kind == TrackKind.VIDEO
            } ?: return
            val newest = video.parts.values.lastOrNull() ?: return
            val incomplete = segment.meta.tracks.any {
                (it.kind == TrackKind.VIDEO || presentsSound) && segment.tracks[it.trackId]?.parts.isNullOrEmpty()
            }
            if (incomplete) return
            joinPending = false
            if (ordinal > playing) {
                // Earlier segments are dropped because playback jumps straight to the live
                // segment.
                segments.headMap(ordinal).clear()
                playing = ordinal
                unplayed = ordinal
            }
            joinOrdinal = ordinal
            // The join position is the decode start of the newest video part, so playback begins
            // at a part already held.
            joinUs = ticksUs(newest.decodeStartTicks, video.meta.timescale)
            segment.positionUs = maxOf(segment.positionUs, joinUs)
            retire(segment, emptySet())
            return
        }
        // In every other case the join is abandoned and playback starts normally.
        joinPending = false
    }

    private fun refuses(page: ReplayManifestPage) =
        page.next == null && page.mediaState == ReplayMediaState.UNAVAILABLE

    /**
     * Checks the listed segment against what is held and returns the merged track list, the new
     * parts per track and the narrowed origin.
     */
    private fun merge(next: ReplaySegment): Merged {
        val held = segments[next.ordinal]?.also {
            require(it.meta.streamId == next.streamId && it.meta.fromUs == next.fromUs) { "segment changed" }
        }
        val tracks = linkedMapOf<Int, ReplayTrack>()
        held?.meta?.tracks?.forEach { tracks[it.trackId] = it }
        next.tracks.forEach { track ->
            tracks[track.trackId]?.let {
                // A resent track may differ only in init, and that init must be the same original.
                require(
                    it.copy(init = track.init) == track &&
                        track.init.sameOriginal(it.init),
                ) { "track changed" }
            }
            tracks[track.trackId] = track
        }
        val appended = hashMapOf<Int, MutableList<ReplayPart>>()
        var origin = held?.origin
        for (part in next.parts) {
            val heldTrack = held?.tracks?.get(part.trackId)
            // Parts at or below floor were retired and are skipped without checks.
            if (heldTrack != null && part.seq <= heldTrack.floor) continue
            val known = heldTrack?.parts?.get(part.seq)
            if (known != null) {
                require(known.firstSampleUs == part.firstSampleUs && known.asset.sameOriginal(part.asset)) { "part changed" }
            } else {
                // The predecessor is the last part appended from this page, else the held part
                // with the sequence just before.
                val before = appended[part.trackId]?.lastOrNull() ?: heldTrack?.parts?.get(part.seq - 1)
                if (before != null) {
                    require(before.follows(part)) { "part does not continue its track" }
                } else if (heldTrack != null && heldTrack.floor > 0) {
                    require(heldTrack.parts.isEmpty() && part.seq == heldTrack.floor + 1) {
                        "part does not continue its track"
                    }
                } else {
                    // A fresh track must be empty, and a video track must start at an independent
                    // part.
                    require(
                        heldTrack?.parts.isNullOrEmpty() &&
                            (part.asset.kind != TrackKind.VIDEO || part.asset.independent),
                    ) {
                        "track does not start at this part"
                    }
                }
            }
            if (part.asset.kind == TrackKind.VIDEO) {
                // Each video part gives an origin mapping; intersecting them narrows the origin,
                // and an empty intersection fails the page.
                val mapping = OriginalTickTime.origin(part.firstSampleUs, part.decodeStartTicks, part.asset.timescale)
                val current = origin
                if (current == null) {
                    origin = mapping
                } else {
                    val narrowed = requireNotNull(current.intersect(mapping)) { "inconsistent media origin" }
                    // A given segment keeps the origin it was projected with.
                    if (held?.given != true) origin = narrowed
                }
            }
            appended.getOrPut(part.trackId) { mutableListOf() }.add(part)
        }
        return Merged(tracks, appended, origin)
    }

    /**
     * Built from the last held segment's tails of track ids 1 and 2.
     */
    private fun tailCursor() = segments.entries.lastOrNull()?.let { (ordinal, segment) ->
        ReplayCursor(ordinal, segment.tracks[1]?.tail ?: 0, segment.tracks[2]?.tail ?: 0).toString()
    }

    /** Cursor just before the earliest part still held for the playing segment. */
    @Synchronized fun playbackAfter(): String? = segments[playing]?.let { segment ->
        ReplayCursor(playing, segment.tracks[1]?.head ?: 0, segment.tracks[2]?.head ?: 0)
            .takeIf { it != ReplayCursor(0, 0, 0) }?.toString()
    } ?: playing.takeIf { it != 0 }?.let { ReplayCursor(it, 0, 0).toString() }

    @Synchronized fun advance(presentedPositionUs: Long, pinnedAssets: Set<String> = emptySet()) {
        val segment = segments[playing] ?: return
        // The position never moves backward, even if the presented position does.
        segment.positionUs = maxOf(segment.positionUs, presentedPositionUs)
        retire(segment, pinnedAssets)
    }

    /**
     * Drops video parts before the random access point at the rewind target and parts of other
     * tracks that end by then. Retirement of a track stops at the first pinned asset.
     */
    private fun retire(segment: Segment, pinnedAssets: Set<String>) {
        val video = segment.tracks.values.singleOrNull { it.meta.kind == TrackKind.VIDEO } ?: return
        // With position 40_000_000 and rewind 30_000_000, parts are kept from 10_000_000 on; a
        // rewind of 0 keeps from the current position.
        val retainAfterUs = (segment.positionUs - rewindUs).coerceAtLeast(0)
        // The last video part starting at or before that time, or the first part when all start
        // later.
        val current = video.parts.values.lastOrNull {
            ticksUs(
                it.decodeStartTicks,
                video.meta.timescale,
            ) <= retainAfterUs
        } ?: video.parts.values.firstOrNull() ?: return
        val pinned = video.parts.values.filter { it.asset.assetId in pinnedAssets }
        // Keeps from the earliest random access point among the current and pinned parts; if any
        // has none, nothing is retired.
        val keepVideo = (listOf(current) + pinned).map { rapOf(video, it) ?: return }.minBy { it.seq }
        val keepVideoUs = ticksUs(keepVideo.decodeStartTicks, video.meta.timescale)
        for (track in segment.tracks.values) {
            // Video retires before the kept point. Other tracks retire parts whose end is at or
            // before its start, and takeWhile stops at the first pinned part.
            val retired = track.parts.values.takeWhile { part ->
                part.asset.assetId !in pinnedAssets && when {
                    track === video -> part.seq < keepVideo.seq
                    else -> {
                        val end = OriginalTickTime.add(part.decodeStartTicks, part.durationTicks)
                        ticksUs(end, track.meta.timescale) <= keepVideoUs
                    }
                }
            }.lastOrNull()?.seq ?: continue
            // Both clearing up to the retired sequence and raising floor are needed so merge()
            // skips these sequences when they are resent.
            track.parts.headMap(retired + 1).clear()
            track.floor = maxOf(track.floor, retired)
        }
    }

    /**
     * The last independent video part at or before the given sequence.
     */
    private fun rapOf(video: Track, part: ReplayPart) = video.parts.headMap(part.seq + 1)
        .values
        .lastOrNull { it.asset.independent }

    /** Marks the playing segment as presented to its end; a seek clears it. */
    @Synchronized fun presented() { segments[playing]?.over = true }

    @Synchronized fun nextSegment(): Boolean {
        if (outdated) return false
        val next = segments.keys.firstOrNull { it > playing } ?: return false
        // Moves on only when the playing segment is over or passed over and every ordinal in
        // between is passed over.
        if (segments[playing]?.over != true && bounds[playing]?.passedOver != true) return false
        for (ordinal in playing + 1 until next) if (bounds[ordinal]?.passedOver != true) return false
        // Frees every segment before the next one.
        segments.headMap(next).clear()
        playing = next
        unplayed = next
        if (bounds[next]?.trimmed == true) trimmedSeen = true
        if (silenced(next)) soundWithheld = true
        return true
    }

    @Synchronized fun projection(): IndexedPlaybackProjection? {
        val segment = segments[playing] ?: return null
        val (start, end) = bounds() ?: return null
        // Once given, merge() keeps the segment's origin and end() lets its end only shrink;
        // origin is non-null here because bounds() returned a range.
        segment.given = true
        return IndexedPlaybackProjection(
            selection,
            playing,
            segment.origin!!,
            start,
            end,
            whole(),
            segment.tracks.values.filter { it.presented() }.map { IndexedPlaybackTrack(it.meta, it.parts.values.toList()) },
        )
    }

    val initialPositionUs @Synchronized get() = bounds()?.let { (start, _) ->
        val resumed = resume?.takeIf { it.ordinal == playing && it.streamId == segments[playing]?.meta?.streamId }?.positionUs ?: 0L
        // The latest of range start, matching resume and join position.
        maxOf(start, resumed, if (joinOrdinal == playing) joinUs else 0)
    }

    @Synchronized fun seekRange(): LongRange? {
        // Without a rewind window there is no seeking.
        if (rewindUs == 0L) return null
        val shown = projection() ?: return null
        val videoEnd = shown.tracks.minOf {
            val last = it.parts.last()
            ticksUs(OriginalTickTime.add(last.decodeStartTicks, last.durationTicks), it.track.timescale)
        }
        // Stops 1_000 µs before the earlier of the range end and the shortest presented track;
        // start 0, end 10_000_000 and tracks ending at 9_500_000 give 0..9_499_000.
        val finalUs = minOf(shown.endUs, videoEnd) - 1_000
        return (shown.startUs..finalUs).takeIf { finalUs > shown.startUs }
    }

    @Synchronized fun seek(timeUs: Long): Boolean {
        val range = seekRange() ?: return false
        if (timeUs !in range) return false
        // Clearing over keeps nextSegment() from leaving the segment after a seek back.
        segments[playing]?.over = false
        return true
    }

    @Synchronized fun presents(timeUs: Long) = bounds()?.let { (start, end) ->
        timeUs in start until end
    } == true

    private fun silenced(ordinal: Int): Boolean {
        val segment = segments[ordinal] ?: return false
        // Sound is withheld when the segment says so, or when audio exists but this cursor does
        // not present sound.
        return segment.meta.audioWithheld || (!presentsSound && segment.meta.tracks.any {
            it.kind == TrackKind.AUDIO
        })
    }

    private fun Track.presented() = meta.kind == TrackKind.VIDEO || presentsSound
    /**
     * The held tail is final once a later segment is held or paging has settled.
     */
    private fun whole() = segments.keys.any { it > playing } || settled()

    private fun bounds(): Pair<Long, Long>? {
        // No range exists while gone or while a live join is pending.
        if (gone() || joinPending) return null
        val segment = segments[playing] ?: return null
        val origin = segment.origin ?: return null
        val video = segment.tracks.values.singleOrNull {
            it.meta.kind == TrackKind.VIDEO
        } ?: return null
        // Tracks that are not presented need no parts; every presented listed track must have at
        // least one.
        val ready = segment.meta.tracks.all {
            (it.kind != TrackKind.VIDEO && !presentsSound) || segment.tracks[it.trackId]?.parts?.isNotEmpty() == true
        }
        if (!ready || video.parts.isEmpty()) return null
        // The published start relative to the origin's earliest time, clamped at 0 and passed
        // through OriginalTickTime.add with 1.
        val published = OriginalTickTime.add((segment.meta.fromUs - origin.earliestUs).coerceAtLeast(0L), 1L)
        val resumed = resume?.takeIf { it.ordinal == playing && it.streamId == segment.meta.streamId }?.positionUs ?: 0L
        // With a rewind window, start where every presented track has data; without one, start at
        // the resume or join position.
        val aligned = if (rewindUs != 0L) segment.tracks.values.filter { it.presented() }.maxOf { track ->
            ticksUs(track.parts.values.first().decodeStartTicks, track.meta.timescale)
        } else {
            maxOf(resumed, if (joinOrdinal == playing) joinUs else 0)
        }
        val start = maxOf(published, aligned)
        val lastVideo = video.parts.values.last()
        val videoEnd = ticksUs(OriginalTickTime.add(lastVideo.decodeStartTicks, lastVideo.durationTicks), video.meta.timescale)
        if (videoEnd <= start) {
            // A resume at or past the published start whose held video has already ended marks the
            // segment over, once the tail is final.
            if (resumed >= published && resumed > 0L && whole()) {
                segment.over = true
                segment.resumedOver = true
            }
            return null
        }
        val trackEnd = end(segment, origin, videoEnd)
        if (trackEnd <= start) {
            // Only a segment not yet given is marked over here, because a given segment's end can
            // shrink under playback.
            if (!segment.given && (resumed >= published && resumed > 0L || joinOrdinal == playing)) {
                segment.over = true
                segment.resumedOver = true
            }
            return null
        }
        return start to trackEnd
    }

    private fun end(
        segment: Segment,
        origin: OriginalOriginBounds,
        videoEnd: Long,
    ): Long {
        // The end is toUs less the origin's latest time less 1, or OPEN_END while toUs is unknown;
        // it is clipped to the video tail once whole.
        var end = segment.meta.toUs
            ?.let { it - origin.latestUs - 1 }
            ?: OPEN_END
        if (whole()) end = minOf(end, videoEnd)
        segment.endUs = if (segment.given) minOf(segment.endUs, end) else end
        return segment.endUs
    }

    @Synchronized fun terminalUs(): Long? {
        if (gone()) return null
        val segment = segments[playing] ?: return null
        val origin = segment.origin ?: return null
        val video = segment.tracks.values.singleOrNull { it.meta.kind == TrackKind.VIDEO }
        val last = video?.parts?.values?.lastOrNull()
        val videoEnd = if (video == null || last == null) OPEN_END else {
            ticksUs(OriginalTickTime.add(last.decodeStartTicks, last.durationTicks), video.meta.timescale)
        }
        // Null while the end is still open.
        return end(segment, origin, videoEnd).takeIf { it != OPEN_END }
    }

    companion object {
        /** Marks an end that is not known yet. */
        const val OPEN_END = Long.MAX_VALUE / 4

        fun ticksUs(ticks: Long, timescale: Long) = OriginalTickTime.us(ticks, timescale)
    }
}
