/*
 * Exposes a media3 source that plays an indexed projection of CMAF parts as a live DASH stream
 * whose manifest is built in memory rather than fetched. A manifest load goes through the data
 * source factory's callback, which checks the current projection, stores it in `captured` and
 * returns a one-byte marker; the parser then builds the manifest from `captured` and records which
 * projection each manifest came from. Chunk sources wrap the default DASH ones so that loading
 * stops at the projection end and end of stream is signalled from the manifest's projection. Each
 * period is clipped to the first projection's range, and its streams are wrapped in gates that
 * withhold samples while fenced or during a stall hold begun by `stalled`. After `close`, loads
 * stop or fail.
 */
package video.pose.app.media.playback

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.TransferListener
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.dash.BaseUrlExclusionList
import androidx.media3.exoplayer.dash.DashChunkSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.dash.PlayerEmsgHandler
import androidx.media3.exoplayer.dash.manifest.AdaptationSet
import androidx.media3.exoplayer.dash.manifest.BaseUrl
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.manifest.Period
import androidx.media3.exoplayer.dash.manifest.RangedUri
import androidx.media3.exoplayer.dash.manifest.Representation
import androidx.media3.exoplayer.dash.manifest.SegmentBase
import androidx.media3.exoplayer.dash.manifest.UtcTimingElement
import androidx.media3.exoplayer.source.ClippingMediaPeriod
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.source.chunk.BundledChunkExtractor
import androidx.media3.exoplayer.source.chunk.ChunkExtractor
import androidx.media3.exoplayer.source.chunk.ChunkHolder
import androidx.media3.exoplayer.source.chunk.MediaChunk
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoaderErrorThrower
import androidx.media3.exoplayer.upstream.ParsingLoadable
import androidx.media3.extractor.TrackOutput
import java.io.IOException
import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger
import video.pose.core.media.IndexedPlaybackCursor
import video.pose.core.media.IndexedPlaybackProjection
import video.pose.core.media.ReplayPart
import video.pose.core.media.TrackKind

/**
 * Plays an indexed projection of verified original CMAF parts as a
 * live DASH stream whose manifest is built in memory. Periods are
 * clipped to the first projection.
 */
class IndexedCmafMediaSource internal constructor(
    private val bytes: VerifiedOriginalByteReader,
    private val projection: () -> IndexedPlaybackProjection?,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val onManifest: () -> Unit = {},
    private val diagnostics: (String) -> Unit = {},
    /** While true, loading stops and the gates hand out no samples. */
    private val fenced: () -> Boolean = { false },
    /**
     * Runs a sample read; null means nothing was handed out. The
     * default skips the read while [fenced].
     */
    private val handOut: (() -> Int?) -> Int? = { read -> if (fenced()) null else read() },
    /** Forwarded to the data source factory. */
    private val onSamples: (String) -> Unit = {},
    private val manifestRefreshMs: Long = 1_000,
    /**
     * Media-time position the initial window position is computed
     * from. Null = the projection start.
     */
    private val startPositionUs: Long? = null,
) : AutoCloseable {
    // Set only by `close` and never reset; read on loader threads, where it makes the projection
    // lookup return null, manifest loads throw and `getNextChunk` return with no chunk.
    @Volatile
    private var closed = false

    // Kotlin runs initializers in textual order, so this check runs before the projection is read;
    // a value such as 100 or 2_000 makes construction throw IllegalArgumentException.
    init {
        // The manifest refresh period must lie in [250ms, 1s].
        require(manifestRefreshMs in 250L..1_000L)
    }

    /** True once the adopted projection is final. */
    val settled: Boolean get() = captured.final

    /** Holds sample delivery after a stall until enough media is
     * buffered ahead, see [StallHold]. */
    private val hold = StallHold(SystemClock::elapsedRealtime)

    // Arms the hold at the stalled position and restarts its ceiling clock; the log shows whole
    // milliseconds, e.g. 12_345_678 µs prints 12345.
    fun stalled(positionUs: Long) {
        hold.begin(positionUs)
        diagnostics("stall positionMs=${positionUs / 1_000}")
    }

    /** The first projection; every later one must stay inside it. */
    private val initial: IndexedPlaybackProjection =
        requireNotNull(projection())
    // Captured together with `epoch` so that `build` can derive a manifest clock as `epoch` plus
    // elapsed realtime since construction, which keeps advancing even if `nowMs` later jumps.
    private val createdElapsed = SystemClock.elapsedRealtime()
    // Also used as the wall time at which media time `initial.startUs` becomes available in every
    // manifest.
    private val epoch = nowMs()

    /**
     * The projection the current manifest is built from; the first
     * manifest load adopts [initial], later loads the checked current
     * projection.
     */
    @Volatile
    private var captured: IndexedPlaybackProjection = initial
    // Written only in the manifest callback; it makes the first successful manifest load adopt
    // [initial], and every later load adopt the freshly checked projection.
    private var manifestLoaded = false

    /** Pin counts per asset id. */
    private val pins = LinkedHashMap<String, Int>()

    // Incremented once per progressive extractor actually created; calls where the bundled factory
    // returns null do not count.
    internal val extractorCreates = AtomicInteger()

    // Copies the keys under the same lock the pin callback uses, so callers iterate a snapshot.
    // Only ids with a positive count are present, because a release that reaches zero removes the
    // id.
    val pinnedAssets: Set<String>
        get() = synchronized(pins) { pins.keys.toSet() }

    /**
     * Start position relative to the latest first part across the
     * tracks, clamped at zero and rounded up to whole milliseconds.
     */
    val initialWindowPositionMs: Long = run {
        // The latest first-part start across tracks, in µs. Construction throws
        // NoSuchElementException if there are no tracks or a track has no parts.
        val firstUs = initial.tracks.maxOf {
            IndexedPlaybackCursor.ticksUs(it.parts.first().decodeStartTicks,
                it.track.timescale)
        }
        // Example: a start of 5_000_000 µs and `firstUs` of 4_200_500 give 799_500 µs. A start
        // before `firstUs` clamps to 0.
        val offsetUs = ((startPositionUs ?: initial.startUs) - firstUs)
            .coerceAtLeast(0L)
        // Rounds up: 799_500 µs becomes 799 + 1 = 800 ms, while 800_000 µs stays 800 ms.
        offsetUs / 1_000 + if (offsetUs % 1_000 == 0L) 0L else 1L
    }

    // The projection lookup yields null once closed. The third lambda is the manifest callback,
    // the fourth counts asset pins, and `onSamples` is passed through.
    private val data = IndexedOriginalDataSource.Factory(bytes,
        { if (closed) null else projection() },
        {
            // A closed source fails the manifest load instead of publishing a new manifest.
            if (closed) throw IOException("source_closed")
            // A null or out-of-range projection throws here, so the load fails and its retries go
            // through `loadErrors`.
            val next = try {
                checkedProjection()
            } catch (refused: Exception) {
                // Logged before rethrowing so that a refused manifest leaves a trace even when the
                // loader later retries it.
                diagnostics("manifest_refused reason=${reason(refused)}")
                throw refused
            }
            // The first load publishes [initial] even if the current projection has already moved,
            // so the first manifest matches the clip range and window position derived from
            // [initial]. `next` is still checked, so an out-of-range projection fails this load as
            // well.
            captured = if (!manifestLoaded) initial else next
            manifestLoaded = true
            onManifest()
            // The marker payload; the parser below requires exactly this single byte followed by
            // end of input.
            byteArrayOf(1)
        },
        { id, on ->
            synchronized(pins) {
                // Pinning adds one per call: two pins on an id give 2, one release leaves 1, a
                // second removes it.
                if (on) {
                    pins.put(id, (pins[id] ?: 0) + 1)
                } else {
                    // An unknown id is treated as count 1, so its release yields 0 and a remove,
                    // never a negative count.
                    val left = (pins[id] ?: 1) - 1
                    if (left == 0) pins.remove(id) else pins.put(id, left)
                }
            }
        },
        onSamples)

    // Retry count is made unlimited so that only `getRetryDelayMsFor` decides when a load stops;
    // returning C.TIME_UNSET there makes the error final.
    internal val loadErrors: DefaultLoadErrorHandlingPolicy =
        object : DefaultLoadErrorHandlingPolicy() {
            override fun getMinimumLoadableRetryCount(dataType: Int): Int =
                Int.MAX_VALUE

            override fun getRetryDelayMsFor(
                error: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                // Only maps the data type to a label for the log line.
                val kind = when (error.mediaLoadData.dataType) {
                    C.DATA_TYPE_MEDIA -> "part"
                    C.DATA_TYPE_MEDIA_INITIALIZATION -> "init"
                    C.DATA_TYPE_MANIFEST -> "manifest"
                    else -> "other"
                }
                val reason = reason(error.exception)
                diagnostics("load_error kind=$kind attempt=${error.errorCount} reason=$reason")
                // A permanent reason still gets retries on attempts 1 and 2; from attempt 3 the
                // load stops retrying.
                if (reason in PERMANENT && error.errorCount >= PERMANENT_ATTEMPTS) {
                    return C.TIME_UNSET
                }
                // Keeps the default policy's no-retry answer as is; other delays are clamped, e.g.
                // a default of 0 becomes 1_000 ms and 8_000 becomes 5_000 ms.
                val delay = super.getRetryDelayMsFor(error)
                return if (delay == C.TIME_UNSET) delay
                else delay.coerceIn(1_000L, 5_000L)
            }
        }

    // Assigned in the init block below and kept internal for direct access to the wrapped chunk
    // sources.
    internal val chunkFactory: DashChunkSource.Factory

    /** Player-facing source: DASH over the in-memory manifest, with
     * clipped periods. */
    val source: MediaSource

    init {
        // A zero flag set asks the bundled factory to parse sample dependencies within a GOP for
        // no codec.
        val bundled = BundledChunkExtractor.Factory()
            .experimentalSetCodecsToParseWithinGopSampleDependencies(0)
        // Delegates every call to the bundled factory except progressive extractor creation.
        val extractor = object : ChunkExtractor.Factory by bundled {
            override fun createProgressiveMediaExtractor(
                primaryTrackType: Int, representationFormat: Format,
                enableEventMessageTrack: Boolean,
                closedCaptionFormats: List<Format>,
                playerEmsgTrackOutput: TrackOutput?,
                playerId: PlayerId): ChunkExtractor? {
                // Event message and caption tracks are forced off here, matching the chunk sources
                // below, which pass false, an empty caption list and no emsg handler.
                val actual = bundled.createProgressiveMediaExtractor(
                    primaryTrackType, representationFormat, false,
                    emptyList(), null, playerId) ?: return null
                extractorCreates.incrementAndGet()
                // Extraction stops at the current projection end.
                return object : ChunkExtractor by actual {
                    // Clamps each chunk's extraction end to the checked projection end: with an
                    // end of 8_000_000, an unset chunk end becomes 8_000_000 and 6_000_000 stays
                    // 6_000_000. An unbounded projection end leaves the chunk end alone. A missing
                    // or out-of-range projection throws from here.
                    override fun init(
                        provider: ChunkExtractor.TrackOutputProvider?,
                        startTimeUs: Long, endTimeUs: Long) {
                        val end = checkedProjection().endUs
                            .takeIf { it != UNBOUNDED_END_US }
                        actual.init(provider, startTimeUs,
                            if (end == null) endTimeUs
                            else if (endTimeUs == C.TIME_UNSET) end
                            else minOf(end, endTimeUs))
                    }
                }
            }
        }
        // The final argument limits each chunk load to one segment, so every load fetches exactly
        // one part.
        val delegate = DefaultDashChunkSource.Factory(extractor, data, 1)
        chunkFactory = object : DashChunkSource.Factory by delegate {
            override fun createDashChunkSource(
                error: LoaderErrorThrower, manifest: DashManifest,
                exclusions: BaseUrlExclusionList, periodIndex: Int,
                adaptationSetIndices: IntArray,
                selection: ExoTrackSelection, trackType: Int,
                offsetMs: Long, enableEvents: Boolean,
                captions: List<Format>,
                emsg: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
                listener: TransferListener?, playerId: PlayerId,
                cmcd: CmcdConfiguration?): DashChunkSource {
                // Builds the default chunk source with events, captions, emsg handling and CMCD
                // all turned off.
                val actual = delegate.createDashChunkSource(error,
                    manifest, exclusions, periodIndex, adaptationSetIndices,
                    selection, trackType, offsetMs, false, emptyList(),
                    null, listener, playerId, null)
                // `held` is the projection the current manifest was built from, looked up by
                // manifest; it is null if that manifest is no longer in `generations`.
                return object : DashChunkSource by actual {
                    @Volatile
                    private var held: IndexedPlaybackProjection? =
                        builtFrom(manifest)

                    // Forwards the new manifest first, then swaps `held`, and logs the last part
                    // sequence of the first video and first audio track.
                    override fun updateManifest(newManifest: DashManifest,
                        newPeriodIndex: Int) {
                        actual.updateManifest(newManifest, newPeriodIndex)
                        held = builtFrom(newManifest)
                        val videoLast = held?.tracks
                            ?.firstOrNull { it.track.kind == TrackKind.VIDEO }
                            ?.parts?.lastOrNull()?.seq
                        val audioLast = held?.tracks
                            ?.firstOrNull { it.track.kind == TrackKind.AUDIO }
                            ?.parts?.lastOrNull()?.seq
                        diagnostics("manifest_update type=$trackType videoLast=$videoLast" +
                            " audioLast=$audioLast elapsedMs=${SystemClock.elapsedRealtime()}")
                    }

                    // Returns the requested position unchanged, so the chunk source never moves a
                    // seek to a part boundary.
                    override fun getAdjustedSeekPositionUs(positionUs: Long,
                        seekParameters: SeekParameters): Long = positionUs

                    // Returning with `out` untouched means no chunk and no end of stream; the
                    // loader asks again later.
                    override fun getNextChunk(info: LoadingInfo,
                        loadPositionUs: Long, queue: List<MediaChunk>,
                        out: ChunkHolder) {
                        if (closed) return
                        // A missing projection only logs, without failing or ending the stream.
                        val current = projection() ?: run {
                            diagnostics("no_projection type=$trackType loadMs=${loadPositionUs / 1_000}")
                            return
                        }
                        // Throws IllegalArgumentException when the current projection leaves the
                        // first one's range.
                        val now = checked(current)
                        // Nothing is loaded at or past the projection end;
                        // that end closes the stream once it is final.
                        if (loadPositionUs >= now.endUs) {
                            // Example: with an end of 8_000_000 µs, a load at 8_000_000 loads
                            // nothing. It ends the stream only once the projection is final;
                            // otherwise it waits for a later call.
                            out.endOfStream = now.final
                            return
                        }
                        // The delegate picks the next part from the current manifest's segment
                        // list.
                        actual.getNextChunk(info, loadPositionUs, queue, out)
                        // No chunk was produced, so end of stream is decided from the projection
                        // the manifest was built from. The video source uses its video track;
                        // every other track type uses the first non-video track.
                        if (out.chunk == null) {
                            val generation = held
                            val last = generation?.tracks
                                ?.firstOrNull {
                                    (it.track.kind == TrackKind.VIDEO) ==
                                        (trackType == C.TRACK_TYPE_VIDEO)
                                }
                                ?.parts?.lastOrNull()
                            // Ends only when that manifest's projection is final and loading has
                            // passed the last part's start. If the last part starts at 9_600_000
                            // µs, a load at 9_600_001 ends and one at 9_600_000 does not.
                            if (generation != null && generation.final &&
                                last != null && tookLast(loadPositionUs, last)) {
                                out.endOfStream = true
                            }
                            diagnostics("no_chunk type=$trackType loadPositionMs=${loadPositionUs / 1_000}" +
                                " lastSeq=${last?.seq} queued=${queue.size} endOfStream=${out.endOfStream}")
                        }
                    }
                }
            }
        }
        // The data factory also serves the manifest. The parser ignores everything but the marker
        // byte and builds the manifest from `captured`, as last set by the manifest callback.
        val dash = DashMediaSource.Factory(chunkFactory, data)
            .setLoadErrorHandlingPolicy(loadErrors)
            .setManifestParser(ParsingLoadable.Parser<DashManifest> { _, input ->
                require(input.read() == 1 && input.read() == -1)
                // Goes through `manifest` so the result is registered in `generations` for the
                // chunk sources' lookups.
                manifest(captured)
            })
            .createMediaSource(MediaItem.Builder()
                .setUri(IndexedOriginalDataSource.MANIFEST)
                .setLiveConfiguration(MediaItem.LiveConfiguration.Builder()
                    .setMinPlaybackSpeed(1.0f)
                    .setMaxPlaybackSpeed(1.0f).build())
                .build())
        // Every period is created here as a ClippedPeriod around a ClippingMediaPeriod, clipped to
        // [initial]'s start and end with an initial discontinuity enabled.
        source = object : WrappingMediaSource(dash) {
            override fun createPeriod(id: MediaSource.MediaPeriodId,
                allocator: Allocator, startPositionUs: Long): MediaPeriod =
                ClippedPeriod(ClippingMediaPeriod(
                    mediaSource.createPeriod(id, allocator, startPositionUs),
                    true, initial.startUs, clipEnd(initial.endUs)),
                    initial.endUs)

            // The cast holds because `createPeriod` only returns ClippedPeriods; the inner DASH
            // period is what the wrapped source created.
            override fun releasePeriod(period: MediaPeriod) {
                mediaSource.releasePeriod(
                    (period as ClippedPeriod).clipping.mediaPeriod)
            }
        }
    }

    // Initialized after the init block, which is fine because only callbacks that run after
    // construction use it. Weak keys let manifests the player drops free their entries. The map is
    // synchronized because parsing writes it while chunk sources read it.
    private val generations: MutableMap<DashManifest, IndexedPlaybackProjection> =
        Collections.synchronizedMap(WeakHashMap())

    /** True once the load position is past the start of [last]. */
    private fun tookLast(loadPositionUs: Long, last: ReplayPart): Boolean =
        loadPositionUs > IndexedPlaybackCursor.ticksUs(
            last.decodeStartTicks, last.asset.timescale)

    /** The unbounded projection end maps to the clip's end-of-source
     * marker. */
    private fun clipEnd(endUs: Long) =
        if (endUs == UNBOUNDED_END_US) C.TIME_END_OF_SOURCE else endUs

    /** First cause-chain message matching [REASON], else the failure's
     * class name. */
    private fun reason(failure: Throwable): String {
        // Walks at most 8 links of the cause chain, returning the first message that matches
        // REASON. If none matches, or the chain ends, it falls back to the outer failure's class
        // name, e.g. "IOException".
        var cause: Throwable? = failure
        repeat(8) {
            val message = cause?.message
            if (message != null && REASON.matches(message)) return message
            cause = cause?.cause
        }
        return failure.javaClass.simpleName
    }

    /** The current projection, checked against [initial]. */
    private fun checkedProjection(): IndexedPlaybackProjection {
        // A missing projection becomes an IOException, so a manifest load treats it as a retryable
        // load error.
        val next = projection() ?: throw IOException("projection_unavailable")
        return checked(next)
    }

    /**
     * Requires the same selection and ordinal as [initial] and a time
     * range inside it.
     */
    private fun checked(
        next: IndexedPlaybackProjection): IndexedPlaybackProjection {
        // With an initial range of 2_000_000 to 10_000_000, a range of 3_000_000 to 9_000_000
        // passes, while an end of 11_000_000 or a different selection or ordinal throws
        // IllegalArgumentException.
        require(next.selection == initial.selection &&
            next.ordinal == initial.ordinal &&
            next.startUs >= initial.startUs &&
            next.endUs <= initial.endUs) { "projection_outside_first" }
        return next
    }

    /** The projection a manifest was built from, while still known. */
    private fun builtFrom(
        manifest: DashManifest): IndexedPlaybackProjection? =
        generations[manifest]

    // Defaults to the current checked projection and records the snapshot under the new manifest
    // so `builtFrom` can recover it.
    internal fun manifest(
        snapshot: IndexedPlaybackProjection = checkedProjection()):
        DashManifest {
        val result = build(snapshot)
        generations[result] = snapshot
        return result
    }

    /**
     * One adaptation set per track; its parts become a segment list
     * numbered by part sequence. A final projection gets a fixed
     * duration, otherwise the manifest is dynamic.
     */
    private fun build(
        snapshot: IndexedPlaybackProjection): DashManifest {
        // Construction throws if a track has no parts, because `first` is taken below.
        val adaptationSets = snapshot.tracks.map { selected ->
            val track = selected.track
            // Sample MIME type follows the track kind: video is derived from the codecs string,
            // and every non-video track is declared AAC.
            val format = Format.Builder().apply {
                setId("track-${track.trackId}")
                setContainerMimeType(
                    if (track.kind == TrackKind.VIDEO)
                        MimeTypes.VIDEO_MP4 else MimeTypes.AUDIO_MP4)
                setSampleMimeType(
                    if (track.kind == TrackKind.VIDEO)
                        videoMime(track.codecs) else MimeTypes.AUDIO_AAC)
                setCodecs(track.codecs)
            }.build()
            // The init and each part are requested whole, from byte 0 for the asset's size.
            // Segment numbers start at the first part's seq and count up by list index, so they
            // equal part seqs only while seqs run consecutively. The timeline uses decode start
            // and duration ticks at the track timescale.
            val segments = SegmentBase.SegmentList(
                RangedUri(IndexedOriginalDataSource.uriFor(
                    track.init).toString(), 0, track.init.sizeBytes),
                track.timescale, 0, selected.parts.first().seq,
                0, selected.parts.map {
                    SegmentBase.SegmentTimelineElement(
                        it.decodeStartTicks, it.durationTicks)
                },
                0, selected.parts.map {
                    RangedUri(IndexedOriginalDataSource.uriFor(
                        it.asset).toString(), 0, it.asset.sizeBytes)
                },
                C.TIME_UNSET, C.TIME_UNSET)
            val anchors = selected.parts
            val representation = object :
                Representation.MultiSegmentRepresentation(
                    0, format, listOf(BaseUrl("pose-original://asset/")),
                    segments, emptyList(), emptyList(), emptyList()) {
                // Snaps a request back to an independent part. Example: parts 40 to 47 with
                // independent parts 40 and 44 map a request for 46 to 44 and 43 to 40. A request
                // below the first independent part throws "anchor_unavailable".
                override fun getSegmentNum(timeUs: Long,
                    periodDurationUs: Long): Long {
                    // Snap back to the nearest independent part at or
                    // before the requested one.
                    val requested = super.getSegmentNum(
                        timeUs, periodDurationUs)
                    return anchors.lastOrNull {
                        it.seq <= requested && it.asset.independent
                    }?.seq
                        ?: throw IllegalArgumentException(
                            "anchor_unavailable")
                }
            }
            // The adaptation set id is the track id; non-video kinds are declared as audio.
            AdaptationSet(track.trackId.toLong(),
                if (track.kind == TrackKind.VIDEO) C.TRACK_TYPE_VIDEO
                else C.TRACK_TYPE_AUDIO,
                listOf(representation), emptyList(), emptyList(),
                emptyList())
        }
        // Example: `epoch` 100_000 and 2_500 ms elapsed since construction give 102_500.
        val virtualNow = epoch + SystemClock.elapsedRealtime() -
            createdElapsed
        // A final projection lasts until the farthest track end.
        val duration = if (snapshot.final) {
            // Example: a last part at 900_000 ticks lasting 90_000 at timescale 90_000 ends at
            // 11_000_000 µs. That gives 11_000 + 1 = 11_001 ms, taking the largest across tracks.
            snapshot.tracks.maxOf { selected ->
                IndexedPlaybackCursor.ticksUs(
                    selected.parts.last().decodeStartTicks +
                        selected.parts.last().durationTicks,
                    selected.track.timescale)
            }.let { it / 1_000 + 1 }
        } else C.TIME_UNSET
        // Availability start is `epoch` minus the initial start, so media time `initial.startUs`
        // falls at wall time `epoch`; with startUs 5_000_000 and epoch 100_000 it is 95_000. The
        // manifest is dynamic until final and refreshes every `manifestRefreshMs`. The direct UTC
        // timing element carries `virtualNow`, so clock sync reads the same clock as the publish
        // time.
        return DashManifest(
            epoch - initial.startUs / 1_000, duration, 2_500L,
            !snapshot.final, manifestRefreshMs,
            C.TIME_UNSET, C.TIME_UNSET, virtualNow, null,
            UtcTimingElement("urn:mpeg:dash:utc:direct:2014",
                Instant.ofEpochMilli(virtualNow).toString()),
            null, null, listOf(Period("selected-originals", 0, adaptationSets)))
    }

    // Only the prefix before the first dot counts: "avc1.64001f" selects H.264. An unknown prefix
    // throws during manifest building.
    private fun videoMime(codecs: String): String = when (
        codecs.substringBefore('.')) {
        "av01" -> MimeTypes.VIDEO_AV1
        "avc1", "avc3" -> MimeTypes.VIDEO_H264
        "hvc1", "hev1" -> MimeTypes.VIDEO_H265
        else -> throw IOException("unsupported_codec")
    }

    // Only sets the flag; the media source and its periods are released by the player as usual.
    override fun close() {
        closed = true
    }

    /**
     * Period clipped to the initial projection; the clip end follows
     * the adopted projection when it ends earlier. Its streams are
     * wrapped in [Gate]s.
     */
    private inner class ClippedPeriod(val clipping: ClippingMediaPeriod,
        private var endUs: Long) : MediaPeriod {

        /**
         * Only ever tightens: if the adopted projection ends at 7_000_000 while the clip ends at
         * 10_000_000, the clip moves to 7_000_000. A later, longer end never widens it again.
         */
        private fun follow() {
            val wanted = captured.endUs
            if (wanted < endUs) {
                endUs = wanted
                clipping.updateClipping(initial.startUs,
                    clipEnd(wanted))
            }
        }

        /**
         * Both callbacks report this wrapper instead of the inner period, so the player only ever
         * sees ClippedPeriod.
         */
        override fun prepare(callback: MediaPeriod.Callback,
            positionUs: Long) {
            clipping.prepare(object : MediaPeriod.Callback {
                override fun onPrepared(mediaPeriod: MediaPeriod) =
                    callback.onPrepared(this@ClippedPeriod)

                override fun onContinueLoadingRequested(
                    source: MediaPeriod) =
                    callback.onContinueLoadingRequested(
                        this@ClippedPeriod)
            }, positionUs)
        }

        override fun maybeThrowPrepareError() =
            clipping.maybeThrowPrepareError()

        override fun getTrackGroups(): TrackGroupArray =
            clipping.trackGroups

        override fun getStreamKeys(trackSelections:
            List<ExoTrackSelection>) =
            clipping.getStreamKeys(trackSelections)

        /**
         * Gates are unwrapped so the clipping period sees its own streams. Afterwards, a slot
         * whose inner stream is the same object keeps its Gate, so retained streams stay identical
         * for the player. New streams get a Gate bound to this period's `held`.
         */
        override fun selectTracks(
            selections: Array<ExoTrackSelection?>,
            mayRetainStreamFlags: BooleanArray,
            streams: Array<SampleStream?>,
            streamResetFlags: BooleanArray, positionUs: Long):
            Long {
            // A gate is kept as long as its inner stream is unchanged.
            val inner = streams.map { (it as? Gate)?.inner }.toTypedArray()
            val chosen = clipping.selectTracks(selections,
                mayRetainStreamFlags, inner, streamResetFlags,
                positionUs)
            inner.forEachIndexed { i, stream ->
                streams[i] = stream?.let {
                    val existing = streams[i] as? Gate
                    if (existing != null && existing.inner === stream)
                        existing
                    else Gate(stream, fenced, ::held, handOut)
                }
            }
            return chosen
        }

        override fun continueLoading(
            loadingInfo: LoadingInfo): Boolean {
            follow()
            // While fenced, no load is started and false is returned without asking the inner
            // period.
            return !fenced() && clipping.continueLoading(loadingInfo)
        }

        /**
         * This and the next two getters call `follow` first, so the positions they report reflect
         * the latest adopted end.
         */
        override fun isLoading(): Boolean {
            follow()
            return clipping.isLoading
        }

        override fun getNextLoadPositionUs(): Long {
            follow()
            return clipping.nextLoadPositionUs
        }

        override fun getBufferedPositionUs(): Long {
            follow()
            return clipping.bufferedPositionUs
        }

        override fun readDiscontinuity(): Long =
            clipping.readDiscontinuity()

        override fun seekToUs(positionUs: Long): Long =
            clipping.seekToUs(positionUs)

        override fun getAdjustedSeekPositionUs(positionUs: Long,
            seekParameters: SeekParameters) =
            clipping.getAdjustedSeekPositionUs(positionUs,
                seekParameters)

        override fun discardBuffer(positionUs: Long,
            toKeyframe: Boolean) =
            clipping.discardBuffer(positionUs, toKeyframe)

        override fun reevaluateBuffer(positionUs: Long) =
            clipping.reevaluateBuffer(positionUs)

        override fun setUsesStreamPrerollFlags() =
            clipping.setUsesStreamPrerollFlags()

        /** True while the stall hold keeps this period's streams from
         * delivering; [follow] runs first. */
        fun held(): Boolean {
            // With no active hold this returns at once without touching the clip.
            if (!hold.active) return false
            follow()
            // An end-of-source buffered position arrives as Long.MIN_VALUE, which the hold treats
            // as reaching the tail.
            if (!hold.holds(clipping.bufferedPositionUs,
                    captured.final)) {
                // Logged once per release, because the hold goes inactive when it lets go.
                diagnostics("resume cause=${hold.released}")
                return false
            }
            return true
        }
    }

    /** Sample stream that reads nothing while fenced or held, and
     * routes reads through [handOut]. */
    class Gate(val inner: SampleStream,
        private val fenced: () -> Boolean,
        private val held: () -> Boolean = { false },
        private val handOut: (() -> Int?) -> Int?) : SampleStream {
        // Not ready while fenced or held; for reads, fencing is left to `handOut`.
        override fun isReady() = !fenced() && !held() && inner.isReady
        override fun maybeThrowError() = inner.maybeThrowError()

        // A held stream reads nothing. Otherwise `handOut` runs the read, and a null answer also
        // becomes nothing read.
        override fun readData(formatHolder: FormatHolder,
            buffer: DecoderInputBuffer, readFlags: Int) =
            if (held()) C.RESULT_NOTHING_READ else handOut {
                inner.readData(formatHolder, buffer, readFlags)
            } ?: C.RESULT_NOTHING_READ

        // Skips nothing while held or when `handOut` declines to run the skip.
        override fun skipData(positionUs: Long) =
            if (held()) 0 else handOut { inner.skipData(positionUs) }
                ?: 0

        override fun getFlags() = inner.flags
    }

    /**
     * Stall hold. Once begun it holds until [reserveUs] is buffered
     * ahead, the buffer reaches the end, the projection is final, or
     * [ceilingMs] have passed since more media first showed up.
     */
    class StallHold(private val elapsedMs: () -> Long,
        private val reserveUs: Long = RESUME_RESERVE_US,
        private val ceilingMs: Long = RESUME_CEILING_MS) {
        private companion object {
            /**
             * Marks an inactive hold; `begin` replaces it with a real position and a release
             * restores it.
             */
            const val NONE = Long.MIN_VALUE + 7
        }

        @Volatile
        private var positionUs = NONE

        @Volatile
        private var moreSinceMs = -1L

        @Volatile
        var released: String? = null
            private set

        val active get() = positionUs != NONE

        fun begin(atUs: Long) {
            // Resets the ceiling clock so a new stall waits afresh for media to show up.
            moreSinceMs = -1L
            positionUs = atUs
        }

        /** True while delivery must stop; records the release cause
         * in [released] when it lets go. */
        fun holds(bufferedUs: Long, settled: Boolean): Boolean {
            // With reserve 1_000_000 and ceiling 1_500, a hold at 10_000_000 with 10_400_000
            // buffered is 400_000 ahead. That starts the ceiling clock, and the hold releases as
            // "ceiling" 1_500 ms later unless 11_000_000 is buffered first ("reserve").
            val at = positionUs
            if (at == NONE) return false
            val atTail = bufferedUs == Long.MIN_VALUE
            val buffered = if (atTail) 0 else bufferedUs - at
            val now = elapsedMs()
            // The clock starts only when media lies ahead of the stall position; zero or negative
            // amounts never start it.
            if (buffered > 0 && moreSinceMs < 0) moreSinceMs = now
            val cause = when {
                // Reaching end of source, or a final projection, releases at once as "tail", even
                // with nothing buffered.
                atTail || settled -> "tail"
                buffered >= reserveUs -> "reserve"
                moreSinceMs >= 0 && now - moreSinceMs >= ceilingMs ->
                    "ceiling"
                else -> return true
            }
            // Records the cause for the resume log; at the tail the amount ahead is written as -1.
            released = "$cause bufferedAheadMs=" +
                if (atTail) -1 else buffered / 1_000
            positionUs = NONE
            return false
        }
    }

    companion object {
        /**
         * Attempt count from which a permanent load error reason stops being retried.
         */
        const val PERMANENT_ATTEMPTS = 3
        const val RESUME_CEILING_MS = 1_500L
        const val RESUME_RESERVE_US = 1_000_000L

        /** Open-ended projection end. */
        private const val UNBOUNDED_END_US = 2_305_843_009_213_693_951L

        /**
         * The regex `reason` uses to pick a reportable message out of a cause chain.
         */
        private val REASON = VerifiedOriginalByteReader.REASON

        /** Load error reasons that stop retrying after
         * [PERMANENT_ATTEMPTS] attempts. */
        val PERMANENT = setOf(
            "asset_not_in_projection", "asset_integrity",
            "init_metadata", "init_changed", "part_metadata",
            "unsupported_init", "location_expired", "location_changed",
            "location_not_permitted", "location_refused",
            "location_gone", "object_http_401", "object_http_403",
            "authority_changed")
    }
}
