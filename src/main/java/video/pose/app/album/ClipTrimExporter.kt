/*
 * Turns one or more trimmed source clips into a single re-encoded H.264 file through Media3
 * Transformer and inspects finished files. export drives a Transformer on the main thread inside a
 * cancellable coroutine. A repeating main-looper runnable reports progress and cancels the export
 * once the allowed callback turns false. exportSafe runs on the IO dispatcher and first passes the
 * cuts through withSafeVideoPlans, which checks limits and prepares decoder cuts. It then hands a
 * video-only composition to ImportTranscoder. validate checks a finished file and returns its
 * video duration in microseconds.
 */
package video.pose.app.album

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Crop
import androidx.media3.effect.MatrixTransformation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import video.pose.app.album.imports.ImportPlan
import video.pose.app.album.imports.ImportTranscoder
import video.pose.app.album.imports.SafeVideoPresentationTimeline
import video.pose.app.control.ImportEncoderLease

/**
 * Holds only the Context used to build Transformer, the encoder factory and the transcoder. Each
 * export call creates its own Transformer, so calls share no state apart from ExportProgress.sink.
 */
internal class ClipTrimExporter(private val context: Context) {
    /**
     * The temporary path must not exist yet; the output is written there. The coroutine resumes
     * with the Transformer's ExportResult, or throws the ExportException, CAPTURE_BUSY when
     * allowed() turns false, or the error from start. Running on Main.immediate keeps the
     * Transformer, its listener and the watch runnable on the main looper.
     */
    suspend fun export(
        cuts: List<TrimCut>,
        temporary: File,
        frame: ClipFrame? = null,
        allowed: () -> Boolean = { true }
    ): ExportResult = withContext(Dispatchers.Main.immediate) {
        // Fails with IllegalArgumentException when there are no cuts, and IllegalStateException
        // when the output file is already there, before any work starts.
        require(cuts.isNotEmpty()); check(!temporary.exists()) { "temporary_output_exists" }
        if (!allowed()) throw IllegalStateException(CAPTURE_BUSY)
        // Every item shares this one effect list; an empty list becomes null so that no effects
        // are set on the items.
        val effects = videoEffects(frame).takeIf { it.isNotEmpty() }?.let { Effects(emptyList(), it) }
        // Each cut must start at or after 0 and have positive length. For example, 1_000_000 to
        // 3_000_000 µs keeps two seconds; the bounds go to Media3 in microseconds.
        val items = cuts.map { cut ->
            require(cut.inputFromUs >= 0 && cut.inputToUs > cut.inputFromUs)
            EditedMediaItem.Builder(
                MediaItem.Builder()
                    .setUri(Uri.fromFile(File(cut.inputPath)))
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionUs(cut.inputFromUs)
                            .setEndPositionUs(cut.inputToUs)
                            .build()
                    ).build()
            ).apply { if (effects != null) setEffects(effects) }.build()
        }
        // An audio track is only requested when at least one source has audio.
        val hasAudio = cuts.any { cut ->
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(cut.inputPath)
                // Only the exact metadata value "yes" counts as audio; any other value, or null,
                // is treated as silent.
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"
            } finally {
                // Released in finally so a throwing setDataSource does not leak the retriever;
                // that exception still propagates out of export.
                retriever.release()
            }
        }
        val tracks = buildSet {
            add(C.TRACK_TYPE_VIDEO)
            if (hasAudio) add(C.TRACK_TYPE_AUDIO)
        }
        val sequence = EditedMediaItemSequence.Builder(tracks).addItems(items).build()
        // Transmuxing is off for both tracks, so video and audio are re-encoded even when a source
        // already matches the output formats.
        val composition = Composition.Builder(sequence)
            .setTransmuxVideo(false)
            .setTransmuxAudio(false)
            .build()
        suspendCancellableCoroutine<ExportResult> { continuation ->
            val handler = Handler(Looper.getMainLooper())
            // lateinit because the listener refers to watch before the runnable is assigned below.
            lateinit var watch: Runnable
            val transformer = Transformer.Builder(context)
                .setPortraitEncodingEnabled(true)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setEncoderFactory(
                    ExportEncoderFactory(context, {
                        // Callback handed to ExportEncoderFactory; it throws once the coroutine is
                        // no longer active or allowed() is false.
                        if (!continuation.isActive) throw IllegalStateException("export_cancelled")
                        if (!allowed()) throw IllegalStateException(CAPTURE_BUSY)
                    })
                )
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, result: ExportResult) {
                        // Removing the watch ends polling. The isActive check skips the resume
                        // when the watch or a cancellation has already finished the coroutine.
                        handler.removeCallbacks(watch)
                        if (continuation.isActive) continuation.resume(result)
                    }

                    override fun onError(
                        composition: Composition,
                        result: ExportResult,
                        exception: ExportException
                    ) {
                        handler.removeCallbacks(watch)
                        if (continuation.isActive) continuation.resumeWithException(exception)
                    }
                })
                .build()
            // One holder is reused by every poll; getProgress fills it only when the state is
            // available.
            val progress = ProgressHolder()
            // Reports progress and cancels the export once it is no longer allowed.
            watch = object : Runnable {
                override fun run() {
                    // Stops rescheduling once the coroutine has completed or been cancelled.
                    if (!continuation.isActive) return
                    ExportProgress.sink?.let {
                        // Progress is read only while a sink is registered, and it is passed on as
                        // the Transformer's percentage.
                        if (transformer.getProgress(progress) == Transformer.PROGRESS_STATE_AVAILABLE) it(progress.progress)
                    }
                    if (!allowed()) {
                        // The export is cancelled and the coroutine is resumed here with
                        // CAPTURE_BUSY; because nothing is posted again, the loop ends.
                        transformer.cancel()
                        if (continuation.isActive) continuation.resumeWithException(IllegalStateException(CAPTURE_BUSY))
                    } else handler.postDelayed(this, CHECK_MS)
                }
            }
            continuation.invokeOnCancellation {
                // The cancellation handler may run on any thread, so the cleanup is posted to the
                // main looper, where the Transformer was built and is driven.
                handler.post {
                    handler.removeCallbacks(watch)
                    transformer.cancel()
                }
            }
            try {
                // The first check is posted only after start succeeds, and then repeats every
                // CHECK_MS.
                transformer.start(composition, temporary.path)
                handler.postDelayed(watch, CHECK_MS)
            } catch (error: Exception) {
                // If start throws, the coroutine fails with that error and no watch is ever
                // scheduled.
                continuation.resumeWithException(error)
            }
        }
    }

    /**
     * Returns whatever transcodeComposition produces. A plan with audioEnabled set fails in
     * withSafeVideoPlans with safe_audio_mapping_unknown, so the output is video only.
     */
    suspend fun exportSafe(
        cuts: List<SafeTrimCut>,
        target: File,
        plan: ImportPlan,
        encoderLease: ImportEncoderLease,
        blocked: () -> Boolean
    ): ImportTranscoder.EncodedOutput = withContext(Dispatchers.IO) {
        // The context is captured here so the guard, which runs inside other calls, can still fail
        // with CancellationException once this coroutine is cancelled.
        val coroutine = currentCoroutineContext()
        // The decoder cuts from the prepared plans are paired by position with the original cuts,
        // whose probes select each item's import effects; source audio is removed from every item.
        val probes = withSafeVideoPlans(
            cuts,
            plan.audioEnabled,
            {
                coroutine.ensureActive()
                if (blocked()) throw IllegalStateException(CAPTURE_BUSY)
            },
            ownedRoot = context.dataDir
        ) { decoderCuts ->
            val items = decoderCuts.zip(cuts).map { (cut, sourceCut) ->
                EditedMediaItem.Builder(
                    MediaItem.Builder()
                        .setUri(Uri.fromFile(File(cut.inputPath)))
                        .setClippingConfiguration(
                            MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionUs(cut.inputFromUs)
                                .setEndPositionUs(cut.inputToUs)
                                .build()
                        ).build()
                ).setRemoveAudio(true)
                    .setEffects(ImportTranscoder.importEffects(sourceCut.probe, plan))
                    .build()
            }
            // Only a video track is built. HDR is tone mapped to SDR through OpenGL when the plan
            // asks for it and is kept otherwise.
            val composition = Composition.Builder(
                EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_VIDEO))
                    .addItems(items).build()
            )
                .setTransmuxVideo(false)
                .setTransmuxAudio(false)
                .setHdrMode(if (plan.toneMapHdr) Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL
                else Composition.HDR_MODE_KEEP_HDR)
                .build()
            ImportTranscoder(context, encoderLease).transcodeComposition(
                plan,
                composition,
                target,
                blocked
            )
        }
        // Holds the EncodedOutput that the block returned, passed through only after the
        // post-encode input checks succeed.
        probes
    }

    /** Checks that [file] is a decodable H.264 video of about [expectedUs], with audio if [expectAudio]. */
    fun validate(file: File, expectedUs: Long, expectAudio: Boolean): Long {
        // A missing, non-regular or zero-length file fails before any media framework is opened.
        if (!file.isFile || file.length() <= 0L) throw IllegalStateException("output_missing")
        val meta = MediaMetadataRetriever()
        try {
            meta.setDataSource(file.path)
            val extractor = MediaExtractor()
            val videoDuration = try {
                extractor.setDataSource(file.path)
                // single throws when the file has no video track or more than one, so exactly one
                // is required.
                val videoTrack = (0 until extractor.trackCount).single { index ->
                    extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                        ?.startsWith("video/") == true
                }
                val format = extractor.getTrackFormat(videoTrack)
                // MimeTypes.VIDEO_H264 is "video/avc", so any other video codec is rejected.
                if (format.getString(MediaFormat.KEY_MIME) != MimeTypes.VIDEO_H264) {
                    throw IllegalStateException("output_codec")
                }
                extractor.selectTrack(videoTrack)
                var count = 0
                var previous = -1L
                // Walks every video sample in the order the extractor returns them; sampleTime is
                // -1 once the samples run out.
                while (extractor.sampleTime >= 0) {
                    val current = extractor.sampleTime
                    // Timestamps may repeat but must never go backwards in read order.
                    if (current < previous) throw IllegalStateException("output_pts_regression")
                    // The first sample must sit at exactly 0 µs and be a sync frame, so decoding
                    // can start at the very beginning.
                    if (count == 0 && (current != 0L ||
                            extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC == 0)
                    ) {
                        throw IllegalStateException("output_first_picture")
                    }
                    previous = current
                    count++
                    extractor.advance()
                }
                if (count <= 0) throw IllegalStateException("output_no_picture")
                // The duration compared below is the container's declared track duration, not the
                // span of the counted samples. For example, an expected 60 s allows 600 ms of
                // deviation, and an expected 10 s allows 250 ms.
                format.getLong(MediaFormat.KEY_DURATION)
            } finally {
                extractor.release()
            }
            // Allowed deviation is 1% of the expected length, but at least 250 ms.
            if (
                abs(videoDuration - expectedUs) >
                max(250_000L, expectedUs / 100)
            ) throw IllegalStateException("output_duration_mismatch")
            if (expectAudio &&
                meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != "yes"
            ) throw IllegalStateException("output_audio_missing")
            // albumFrame must yield a frame at time 0, which is recycled at once. A null result
            // fails as output_decode_failed; otherwise the video duration is returned.
            return meta.albumFrame(0L)?.recycle()
                ?.let { videoDuration } ?: throw IllegalStateException("output_decode_failed")
        } finally {
            // Released in finally on every path, including each throw above.
            meta.release()
        }
    }

    companion object {
        /**
         * Interval in milliseconds between watch polls during export.
         */
        const val CHECK_MS = 500L
        /**
         * Effects apply in list order: crop, then the quarter-turn rotation, the free angle and
         * last the horizontal mirror, so reordering changes the picture. A null or effect-free
         * frame yields an empty list.
         */
        internal fun videoEffects(transform: ClipFrame?): List<MatrixTransformation> {
            val frame = FrameEffects.of(transform) ?: return emptyList()
            return buildList {
                // Crop takes left, right, bottom, top, so the rectangle's fields are passed in
                // that order.
                frame.crop?.let { add(Crop(it.left, it.right, it.bottom, it.top)) }
                if (frame.counterClockwiseDegrees != 0)
                    add(BurnedQuarterTurn(frame.counterClockwiseDegrees))
                if (frame.angle != 0) add(AngleTransformation(frame.angle))
                if (frame.flipH) add(BurnedMirror())
            }
        }

        /**
         * Message used for every failure caused by the allowed or blocked callback.
         */
        internal const val CAPTURE_BUSY = "capture_busy"

        // Source inputs are verified both before and after encoding.
        internal suspend fun <T> withSafeVideoPlans(
            cuts: List<SafeTrimCut>,
            includesAudio: Boolean,
            guard: () -> Unit,
            ownedRoot: File? = null,
            block: suspend (List<TrimCut>) -> T
        ): T {
            // Audio is refused outright, so only plans with audio disabled get past this point.
            require(!includesAudio) { "safe_audio_mapping_unknown" }
            validateSafeCuts(cuts)
            cuts.forEach { cut -> SafeVideoPresentationTimeline.requireDeclared(cut.coordinateBasis) }
            var bytes = 0L
            for (cut in cuts) {
                guard()
                // addExact throws on overflow. A file used by several cuts is counted once per
                // cut, and a missing file adds 0. The cap is 900 MiB, which is 943,718,400 bytes.
                bytes = Math.addExact(bytes, File(cut.cut.inputPath).length())
                require(bytes <= 900L * 1024L * 1024L) { "safe_input_read_budget" }
            }
            // Without ownedRoot the two-argument prepare is used; exportSafe always passes the
            // app's data directory.
            val plans = cuts.map { cut ->
                if (ownedRoot == null) SafeVideoPresentationTimeline.prepare(cut, guard)
                else SafeVideoPresentationTimeline.prepare(cut, guard, ownedRoot)
            }
            plans.forEach { plan -> SafeVideoPresentationTimeline.verifyInput(plan, guard) }
            guard()
            // block receives the decoder cuts in the same order as the input cuts, which
            // exportSafe relies on when zipping them.
            val result = block(plans.map { plan -> plan.decoderCut })
            guard()
            // If these post-encode checks throw, the result from block is never returned.
            plans.forEach { plan -> SafeVideoPresentationTimeline.verifyInput(plan, guard) }
            return result
        }

        internal fun validateSafeCuts(cuts: List<SafeTrimCut>) {
            // Between 1 and 32 cuts are accepted.
            require(cuts.size in 1..32) { "safe_cuts_limit" }
            var total = 0L
            for (cut in cuts) {
                // Each cut must lie within the probed source duration; an inputToUs equal to
                // durationUs is allowed.
                require(cut.cut.inputFromUs >= 0L && cut.cut.inputToUs > cut.cut.inputFromUs &&
                    cut.cut.inputToUs <= cut.probe.durationUs) { "safe_cut_outside_input" }
                total = Math.addExact(total, cut.cut.inputToUs - cut.cut.inputFromUs)
            }
            // The summed cut length may not exceed 15 minutes, 900,000,000 µs. For example, 32
            // cuts of 30 s total 960 s and fail.
            require(total <= 15L * 60L * 1_000_000L) { "safe_duration_limit" }
        }
    }
}
