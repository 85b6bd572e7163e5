/*
 * Turns an import's decoded tracks into a staged fMP4 stream on disk. Both public entry points
 * lead to packWithIdentity, which handles the video track and then the audio track on the IO
 * dispatcher. For each track it writes an init segment, feeds every sample through a
 * TrackPackager, and checks, hashes, writes and syncs each emitted part as a staged asset. It
 * returns the stream descriptor, track descriptors, assets and the video end time. Files written
 * by a failed regular run are deleted, but pauses, cancellations and derived runs keep them.
 */
package video.pose.app.album.imports

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import video.pose.app.media.AndroidAssetFiles
import video.pose.app.media.InitBuilder
import video.pose.app.media.Media3InitFactory
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.core.media.AssetKind
import video.pose.core.media.AssetState
import video.pose.core.media.EncodedSample
import video.pose.core.media.Fmp4
import video.pose.core.media.InitResult
import video.pose.core.media.MediaTracks
import video.pose.core.media.PackagedPart
import video.pose.core.media.PartTiming
import video.pose.core.media.SampleTiming
import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.StreamStatus
import video.pose.core.media.TimingUntrustedReason
import video.pose.core.media.TrackDescriptor
import video.pose.core.media.TrackKind
import video.pose.core.media.TrackPackager
import video.pose.core.media.VideoCodecFamily
import video.pose.core.media.assetIdFor
import video.pose.core.media.relativePathFor
import video.pose.core.util.toHex

/**
 * Packages an [ImportOutput] into an `fMP4` stream: an init segment and packaged parts for each
 * track, written as staged assets.
 */
class ImportPackager internal constructor(
    private val files: AndroidAssetFiles,
    private val initFactory: InitBuilder =
        Media3InitFactory(Fmp4::avcInit),
    // Elapsed-time clock used to stamp the sealed assets.
    private val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
) {
    /** Packages a regular import; the execution id is derived from the stream id. */
    suspend fun pack(
        output: ImportOutput,
        owner: String,
        streamId: String,
        plan: ImportPlan,
        busy: () -> Boolean = { false },
        freeBytes: () -> Long = { Long.MAX_VALUE },
        floorBytes: () -> Long = { 0L },
    ): ImportPacked =
        packWithIdentity(
            output, owner, streamId, plan, ImportExecutionIds.of(streamId), BOOT_ID, busy, freeBytes, floorBytes,
        )

    /**
     * Packages a derived stream. The caller supplies the identity, which must be a `target-*` stream id
     * with a negative execution id and the `derived` boot id.
     */
    suspend fun packDerived(
        output: ImportOutput,
        owner: String,
        streamId: String,
        plan: ImportPlan,
        executionId: Long,
        bootId: String,
        busy: () -> Boolean,
        freeBytes: () -> Long,
        floorBytes: () -> Long,
    ): ImportPacked {
        // One combined check, so a bad stream id, a non-negative execution id or a wrong boot id
        // all throw IllegalArgumentException without saying which. The regex must match the whole
        // id, with 1 to 56 lowercase letters, digits or dashes after the prefix.
        require(Regex("target-[a-z0-9-]{1,56}").matches(streamId) && executionId < 0L && bootId == "derived")
        // Derived runs share the regular path. The boot id alone switches the part target,
        // whole-GOP grouping, the duration source and the cleanup rule.
        return packWithIdentity(
            output, owner, streamId, plan, executionId, bootId, busy, freeBytes, floorBytes,
        )
    }

    // All mutable state (lists, counters, the sealed time) is local to one call, so concurrent
    // calls share only the injected file and init helpers.
    private suspend fun packWithIdentity(
        output: ImportOutput,
        owner: String,
        streamId: String,
        plan: ImportPlan,
        executionId: Long,
        bootId: String,
        busy: () -> Boolean,
        freeBytes: () -> Long,
        floorBytes: () -> Long,
    ): ImportPacked =
        withContext(Dispatchers.IO) {
            // Captured so the per-sample callback can check for cancellation with ensureActive.
            val context = coroutineContext
            // Captured once so every asset of the stream carries the same sealed time.
            val sealedElapsedMs = elapsedMs()
            // use closes the output when the block ends, whether it returns or throws.
            output.use {
                // The descriptor is returned as built, still WRITING, with a fixed start time and
                // an empty payload.
                val stream =
                    StreamDescriptor(
                        streamId = streamId,
                        cameraId = owner,
                        executionId = executionId,
                        status = StreamStatus.WRITING,
                        codecMime = VideoCodecFamily.H264.mime,
                        audioEnabled = plan.audioEnabled,
                        bootId = bootId,
                        startedElapsedMs = STARTED_ELAPSED_MS,
                        null,
                        payloadJson = "{}",
                    )
                // Track descriptors and assets are collected in processing order, video before
                // audio, and each init asset precedes its parts.
                val tracks = mutableListOf<TrackDescriptor>()
                val assets = mutableListOf<SealedAsset>()
                // Paths are recorded before their file is written, so cleanup also covers a write
                // that failed halfway.
                val written = mutableListOf<String>()
                var durationUs = 0L
                var bytesWritten = 0L
                try {
                    // A null track is skipped.
                    val sources = listOf(TrackKind.VIDEO to output.video, TrackKind.AUDIO to output.audio)
                    for ((kind, track) in sources) {
                        if (track == null) continue
                        val trackId = MediaTracks.idFor(kind)
                        val init = buildInit(kind, track, plan)
                        val initTiming = PartTiming.notApplicable(TIMING_POLICY)
                        // An init asset has no part, so its id and path are built with a null part
                        // sequence and its timing is marked not applicable.
                        val initAsset = assetOf(streamId, trackId, kind, AssetKind.INIT, init.bytes, null, initTiming, sealedElapsedMs)
                        tracks +=
                            TrackDescriptor(
                                streamId = streamId,
                                trackId = trackId,
                                kind = kind,
                                codecs = init.codecString,
                                timescale = Fmp4.parseTimescale(init.bytes),
                                initAssetId = initAsset.assetId,
                                payloadJson = "{}",
                            )
                        assets += initAsset
                        written += initAsset.relativePath
                        // Each file is written atomically and made durable before the next step,
                        // so files left by a pause or cancellation are complete.
                        files.writeAtomically(initAsset.relativePath, init.bytes)
                        files.ensureDurable(initAsset.relativePath)
                        bytesWritten += initAsset.sizeBytes
                        var parts = 0
                        // Track id and timescale are read back from the init bytes, so parts agree
                        // with their own init segment.
                        val packager =
                            TrackPackager(
                                kind = kind,
                                codecMime = track.mime,
                                trackId = Fmp4.parseTrackId(init.bytes),
                                timescale = Fmp4.parseTimescale(init.bytes),
                                0L,
                                partTargetMs = when {
                                    // Derived runs use 1 s parts, audio-only imports use 20 s, and
                                    // video imports size parts from the bitrate. Only regular
                                    // video is grouped into whole GOPs.
                                    bootId != BOOT_ID -> PART_TARGET_MS
                                    plan.media == ImportMedia.AUDIO -> AUDIO_PART_TARGET_MS
                                    else -> partTargetMs(plan.videoBitsPerSecond)
                                },
                                PART_BYTE_CAP,
                                wholeGops = bootId == BOOT_ID && kind == TrackKind.VIDEO,
                            )
                        // Runs for each emitted part: size cap, then structural check, then
                        // free-space check, all before anything is written. Any thrown exception
                        // reaches the catch below.
                        fun freeze(part: PackagedPart) {
                            if (part.bytes.size > MAX_PART_BYTES) {
                                throw ImportPackagingException("part_too_large")
                            }
                            // A part that fails the structural check is not written at all.
                            val check = Fmp4.checkPart(part.bytes)
                            if (!check.valid) throw ImportPackagingException("output_invalid")
                            // Refuse the part when free space has dropped below the floor.
                            if (freeBytes() < floorBytes()) throw ImportPackagingException("space_short")
                            bytesWritten += part.bytes.size
                            val asset = assetOf(streamId, trackId, kind, AssetKind.PART, part.bytes, part, part.timing, sealedElapsedMs)
                            assets += asset
                            written += asset.relativePath
                            files.writeAtomically(asset.relativePath, part.bytes)
                            files.ensureDurable(asset.relativePath)
                            parts += 1
                            if (kind == TrackKind.VIDEO) {
                                // A derived part has no acquisition clock, so its end is taken from its
                                // timeline, rounded up to whole microseconds.
                                val partEndUs = if (bootId == "derived") {
                                    val timescale = Fmp4.parseTimescale(init.bytes)
                                    val endUnit = Math.addExact(part.decodeStartTicks, part.durationTicks)
                                    Math.addExact(Math.multiplyExact(endUnit, 1_000_000L), timescale - 1) / timescale
                                } else {
                                    // Regular parts use the elapsed end time reported by the
                                    // packager.
                                    part.endElapsedUs
                                }
                                // The stream duration is the latest video part end, and audio
                                // parts never change it.
                                durationUs = max(durationUs, partEndUs)
                            }
                        }
                        // The loop stops with CancellationException when the coroutine is
                        // cancelled, or with a pause when busy reports true.
                        track.samples { sample ->
                            context.ensureActive()
                            // Checked per sample: a busy signal pauses the packaging instead of failing it,
                            // and the assets written so far are kept.
                            if (busy()) throw ImportPackagingPaused()
                            // Imported samples carry no realtime clock; every audio sample counts as sync.
                            for (part in packager.add(
                                EncodedSample(sample.ptsUs, sync = kind == TrackKind.AUDIO || sample.sync, sample.bytes, 0L,
                                    timing = SampleTiming.Untrusted(TimingUntrustedReason.SOURCE_NOT_REALTIME))
                            )) freeze(part)
                        }
                        // Flush emits whatever the packager still buffers as a final part, if
                        // anything.
                        packager.flush()?.let { freeze(it) }
                        // Every track must produce at least one part.
                        if (parts == 0) throw ImportPackagingException("output_invalid")
                    }
                    // The duration comes only from video parts, so a run with no video track, or
                    // whose video ends at or before zero, fails here.
                    if (durationUs <= 0) throw ImportPackagingException("output_no_video")
                    // This value is the result of the try block and so of the whole call.
                    ImportPacked(stream, tracks, assets, durationUs, sealedElapsedMs)
                } catch (failure: Throwable) {
                    // Failures remove what was written, except pauses and cancellations. A derived run
                    // never deletes any files.
                    if (bootId != "derived" && failure !is ImportPackagingPaused && failure !is CancellationException) {
                        written.forEach(files::deleteIfPresent)
                    }
                    throw failure
                }
            }
        }

    // Builds the init segment and codec string for one track. Video is always described as H264
    // with a zero first timestamp.
    private fun buildInit(kind: TrackKind, track: ImportTrackOutput, plan: ImportPlan): InitResult =
        when (kind) {
            // The frame rate from the plan is truncated to whole frames per second.
            TrackKind.VIDEO ->
                // Dimensions fall back to the plan when the format doesn't carry them.
                initFactory.videoInit(
                    codec = VideoCodecFamily.H264,
                    format = track.format,
                    width = track.format.width ?: plan.width,
                    height = track.format.height ?: plan.height,
                    fps = plan.fps.toInt(),
                    rotationDegrees = track.rotationDegrees,
                    firstPtsUs = 0L,
                    track.firstSample,
                    true,
                )

            // Audio init uses the track's own format and first sample with a zero start.
            TrackKind.AUDIO -> initFactory.audioInit(track.format, 0L, track.firstSample)
        }

    // Builds the staged asset record for an init segment (part null) or a part. Every
    // part-specific field comes from the part, and for an init segment they are null or false. The
    // size comes from the bytes, and the digest uses VerifiedOriginalByteReader.HASH.
    private fun assetOf(
        streamId: String,
        trackId: Int,
        kind: TrackKind,
        asset: AssetKind,
        bytes: ByteArray,
        part: PackagedPart?,
        timing: PartTiming,
        sealedElapsedMs: Long,
    ) = SealedAsset(
        assetId = assetIdFor(streamId, trackId, part?.partSequence),
        streamId = streamId,
        trackId = trackId,
        kind = asset,
        segmentSequence = part?.segmentSequence,
        partSequence = part?.partSequence,
        independent = part?.independent ?: false,
        dependencyStartPart = part?.dependencyStartPart,
        decodeStartTicks = part?.decodeStartTicks,
        durationTicks = part?.durationTicks,
        firstSampleElapsedUs = part?.firstSampleElapsedUs,
        lastSampleElapsedUs = part?.lastSampleElapsedUs,
        relativePath = relativePathFor(streamId, asset, kind, part?.partSequence),
        sizeBytes = bytes.size.toLong(),
        sha256Hex = VerifiedOriginalByteReader.HASH.digest(bytes).toHex(),
        state = AssetState.STAGED,
        sealedElapsedMs = sealedElapsedMs,
        timing = timing,
    )

    companion object {
        val TIMING_POLICY = 1
        // Fixed part target for derived runs.
        const val PART_TARGET_MS = 1_000
        const val PART_TARGET_BYTES = 2_097_152L
        // Passed to every TrackPackager as its byte cap.
        const val PART_BYTE_CAP = 4_194_304
        // Hard per-part limit enforced in freeze, and also the byte budget in partTargetMs.
        const val MAX_PART_BYTES = 16_777_216
        // Part target for imports whose plan media is audio only.
        const val AUDIO_PART_TARGET_MS = 20_000
        // Marks regular imports. Derived runs use the boot id "derived" instead.
        const val BOOT_ID = "import"
        const val EXECUTION_ID = 1L

        // Step for partTargetMs. 16,777,216,000 / 8,000,000 bps gives 2,097, rounded down to 2,000
        // ms. At 4,000,000 bps it gives 4,194, so 4,000 ms. At 2,000,000 bps it gives 8,388, so
        // 8,000, clamped to 4,000. At 16,000,000 bps it gives 1,048, which rounds to 0 and is
        // clamped up to 2,000. A zero bitrate is treated as 1, which ends at 4,000.
        const val GOP_MS = 2_000

        // Written as every stream's start time, whatever the elapsed clock reads.
        const val STARTED_ELAPSED_MS = 0L

        // Part target from the video bitrate, rounded down to whole GOPs and kept between 2 s and 4 s.
        fun partTargetMs(videoBps: Long): Int =
            ((MAX_PART_BYTES * 1_000L) /
                videoBps.coerceAtLeast(1L) /
                GOP_MS * GOP_MS)
                .coerceIn(GOP_MS.toLong(), 4_000L)
                .toInt()
    }
}
