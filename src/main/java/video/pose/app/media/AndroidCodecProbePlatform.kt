package video.pose.app.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import video.pose.core.media.BitrateMode
import video.pose.core.media.CaptureSource
import video.pose.core.media.CodecProbePlatform
import video.pose.core.media.EncoderCandidate
import video.pose.core.media.ProbeEncodeResult
import video.pose.core.media.StreamPlan
import video.pose.core.media.VideoCodecFamily
import video.pose.core.media.VideoSpec
import java.util.concurrent.CancellationException

/**
 * The Android side of the encoder probe. Builds its format through [HardwareVideoEncoder]'s `buildFormat`
 * with the same [EncoderConfiguration], and feeds the codec through `createByCodecName` +
 * `createInputSurface()`.
 *
 * ## What this does NOT cover
 *
 *  - **The camera.** [SyntheticSurfaceRenderer] draws a test pattern in its place.
 *  - **Quality.** The pattern is not real scenery.
 */
class AndroidCodecProbePlatform internal constructor(
    /**
     * Builds the candidate's init segment from its first encoded sample. `null` disables the init measurement.
     */
    private val initBuilder: InitBuilder?,
    /**
     * Checks a part packaged from the probe's leading samples. `null` reports the part as not ok.
     */
    private val partCheck: ProbePartCheck? = null,
    private val configuration: EncoderConfiguration,
    /**
     * How long a candidate may take to flush after end of stream.
     */
    private val teardownMarginMs: Long = 1_500L,
) : CodecProbePlatform {

    override fun candidates(family: VideoCodecFamily, spec: VideoSpec): List<EncoderCandidate> {
        // The hardware-accelerated and software-only flags read below need API 29 (Q), so older
        // devices report no candidates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        // A codec list that cannot be read yields no candidates.
        val infos = runCatching { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos }.getOrNull() ?: return emptyList()
        return infos.mapNotNull { info ->
            if (!info.isEncoder) return@mapNotNull null
            // The MIME match ignores case, and the type string the codec itself lists is the one
            // used for the capabilities lookup.
            val type = info.supportedTypes.firstOrNull { it.equals(family.mime, ignoreCase = true) } ?: return@mapNotNull null
            // A codec whose capabilities cannot be read is skipped, not reported as a probe error.
            runCatching {
                val caps = info.getCapabilitiesForType(type)
                // Only codecs with video capabilities are candidates.
                if (caps.videoCapabilities == null) return@mapNotNull null
                EncoderCandidate(
                    name = info.name,
                    codec = family,
                    hardwareAccelerated = info.isHardwareAccelerated,
                    softwareOnly = info.isSoftwareOnly,
                    surfaceInput = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface in caps.colorFormats,
                    profiles = caps.profileLevels.map { it.profile }.distinct(),
                )
            }.getOrNull()
        }
    }

    override suspend fun syntheticEncode(
        candidate: EncoderCandidate,
        spec: VideoSpec,
        bitrateBps: Int,
        bitrateMode: BitrateMode,
        durationMs: Long,
        halveBitrateAtMs: Long?,
    ): ProbeEncodeResult = try {
        // runInterruptible (not withContext): cancellation has to interrupt the blocking encode loop below.
        runInterruptible(Dispatchers.IO) {
            encodeBlocking(candidate, spec, bitrateBps, bitrateMode, durationMs, halveBitrateAtMs)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine ends as cancelled instead of returning a
        // failed result.
        throw e
    } catch (t: Throwable) {
        // A failure outside the encode loop yields a result with an empty accumulator.
        ProbeAccumulator().result("probe: ${t.message ?: t.javaClass.simpleName}")
    }

    private fun encodeBlocking(
        candidate: EncoderCandidate,
        spec: VideoSpec,
        bitrateBps: Int,
        bitrateMode: BitrateMode,
        durationMs: Long,
        halveBitrateAtMs: Long?,
    ): ProbeEncodeResult {
        val acc = ProbeAccumulator()
        val width = spec.width
        val height = spec.height
        var mc: MediaCodec? = null
        var surface: Surface? = null
        var renderer: SyntheticSurfaceRenderer? = null
        var codecFormat: CodecOutputFormat? = null
        var error: String? = null
        try {
            val plan = StreamPlan(
                codec = candidate.codec,
                encoderName = candidate.name,
                spec = spec.copy(targetBitrateBps = bitrateBps),
                bitrateMode = bitrateMode,
                audioEnabled = false,
                rotationHintDegrees = 0,
                // Screen-sized specs are probed as screen capture.
                source = if (ScreenProfile.isScreenSize(width, height)) CaptureSource.SCREEN else CaptureSource.CAMERA,
            )
            mc = MediaCodec.createByCodecName(candidate.name)
            // The capabilities lookup uses the type string the codec itself lists, matched ignoring case.
            val type = mc.codecInfo.supportedTypes.firstOrNull { it.equals(candidate.codec.mime, ignoreCase = true) }
                ?: candidate.codec.mime
            val fmt = HardwareVideoEncoder.buildFormat(
                plan, width, height, mc.codecInfo.getCapabilitiesForType(type), configuration,
            )
            mc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val input = mc.createInputSurface()
            surface = input
            mc.start()
            val draw = SyntheticSurfaceRenderer(input, width, height, spec.fps)
            renderer = draw
            val info = MediaCodec.BufferInfo()
            // Integer division: 30 fps gives 33_333_333 ns. A zero fps throws here and is reported
            // as an encode error.
            val frameIntervalNs = 1_000_000_000L / spec.fps
            val started = SystemClock.elapsedRealtimeNanos()
            val encodeDeadline = started + durationMs * 1_000_000L
            var frameIndex = 0
            var managerHalved = false

            while (SystemClock.elapsedRealtimeNanos() < encodeDeadline) {
                if (Thread.interrupted()) throw InterruptedException()
                // Timestamps come from the frame count, not the wall clock, so they stay evenly
                // spaced even when rendering runs late. At 30 fps the interval is 33_333_333 ns,
                // so frame 3 gets started + 99_999_999.
                val pts = started + frameIndex * frameIntervalNs
                draw.render(frameIndex, pts)
                frameIndex++

                // Halve the bitrate once, mid-encode.
                if (!managerHalved && halveBitrateAtMs != null &&
                    SystemClock.elapsedRealtimeNanos() - started >= halveBitrateAtMs * 1_000_000L
                ) {
                    managerHalved = true
                    mc.setParameters(
                        Bundle().apply {
                            // Halved from the requested rate, not the current one; 4_000_000
                            // becomes 2_000_000, and an odd value rounds down.
                            putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrateBps / 2)
                        },
                    )
                }

                // A zero timeout returns at once; the last known format is kept when this pass saw
                // no new one.
                codecFormat = drain(mc, info, acc, 0) ?: codecFormat

                // Pace to the frame clock so the encode runs in real time.
                val frameDue = started + frameIndex * frameIntervalNs
                val waitNs = frameDue - SystemClock.elapsedRealtimeNanos()
                // The wait is split into whole milliseconds and a nanosecond remainder below
                // 1_000_000; 12_345_678 ns becomes sleep(12, 345_678). The sleep also throws
                // InterruptedException when the caller is cancelled.
                if (waitNs > 0) Thread.sleep(waitNs / 1_000_000L, (waitNs % 1_000_000L).toInt())
            }

            mc.signalEndOfInputStream()
            val teardownDeadline = SystemClock.elapsedRealtime() + teardownMarginMs
            // If the margin runs out before end of stream, the probe still succeeds with whatever
            // samples were drained.
            while (!acc.sawEos && SystemClock.elapsedRealtime() < teardownDeadline) {
                if (Thread.interrupted()) throw InterruptedException()
                // A 10_000 µs (10 ms) timeout, so each pass blocks briefly instead of spinning
                // while the codec flushes.
                codecFormat = drain(mc, info, acc, 10_000L) ?: codecFormat
            }
        } catch (e: InterruptedException) {
            // Interruption means the caller was cancelled: propagate it instead of reporting a failure.
            throw e
        } catch (t: Throwable) {
            error = "encode: ${t.message ?: t.javaClass.simpleName}"
        } finally {
            // Best-effort teardown; each step runs regardless of the others.
            runCatching { renderer?.close() }
            runCatching { mc?.stop() }
            runCatching { mc?.release() }
            runCatching { surface?.release() }
        }
        // A failed encode still reports the samples collected before the failure, but no init
        // measurement is attempted.
        if (error != null) return acc.result(error)

        return withInit(acc, candidate, spec, codecFormat, width, height)
    }

    /** Drains until the codec has nothing ready; returns the newest output format seen, if any. */
    private fun drain(
        mc: MediaCodec,
        info: MediaCodec.BufferInfo,
        acc: ProbeAccumulator,
        timeoutUs: Long,
    ): CodecOutputFormat? {
        var fmt: CodecOutputFormat? = null
        while (true) {
            when (val index = mc.dequeueOutputBuffer(info, timeoutUs)) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> return fmt
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // Each format change replaces the previous one, so the newest format wins.
                    fmt = CodecOutputFormat.from(mc.outputFormat)
                    if (fmt.csd.isNotEmpty()) acc.csdPresent = true
                }
                else -> if (index >= 0) {
                    // Output time, taken before the buffer is copied and released.
                    val returnedAtNs = SystemClock.elapsedRealtimeNanos()
                    // Codec-config buffers only mark that codec-specific data exists; they are
                    // never added as samples.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        if (info.size > 0) acc.csdPresent = true
                    } else if (info.size > 0) {
                        val out = mc.getOutputBuffer(index)
                            ?: error("null output buffer")
                        out.position(info.offset)
                        out.limit(info.offset + info.size)
                        val bytes = ByteArray(info.size)
                        out.get(bytes)
                        acc.add(
                            ptsUs = info.presentationTimeUs,
                            sync = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0,
                            bytes = bytes,
                            outputNs = returnedAtNs,
                        )
                    }
                    // Every dequeued index is released, including codec-config and empty buffers,
                    // before the end-of-stream flag is checked.
                    mc.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        acc.sawEos = true
                        return fmt
                    }
                }
            }
        }
    }

    /**
     * Builds the candidate's init segment from this probe's first sample and reports whether its timescale
     * reads and whether a part packaged from the leading samples checks out.
     */
    private fun withInit(
        acc: ProbeAccumulator,
        candidate: EncoderCandidate,
        spec: VideoSpec,
        codecFormat: CodecOutputFormat?,
        width: Int,
        height: Int,
    ): ProbeEncodeResult {
        val builder = initBuilder
        val firstSample = acc.leading.firstOrNull()
        // A missing builder, output format or first sample gives a result without the init
        // measurement, not an error.
        if (builder == null || codecFormat == null || firstSample == null) return acc.result(null)
        val init = runCatching {
            builder.videoInit(
                codec = candidate.codec,
                format = codecFormat,
                width = width,
                height = height,
                fps = spec.fps,
                rotationDegrees = 0,
                firstPtsUs = firstSample.ptsElapsedUs,
                firstSample = firstSample.bytes,
                firstSync = firstSample.sync,
            )
        }.getOrNull() ?: return acc.result(null)
        val timescale = runCatching { Mp4Boxes.mdhdTimescale(init.bytes) }.getOrNull()
        // The part is checked only when the init's timescale reads; a missing check or one that
        // throws counts as not ok.
        val partOk = if (timescale != null) {
            runCatching { partCheck != null && partCheck.packagedPartOk(init, acc.leading) }.getOrDefault(false)
        } else {
            false
        }
        return acc.result(null, timescale != null, partOk, timescale)
    }

    companion object {
        const val PROBE_CONTENT_ID = "synth-v2+enc-v2"
    }
}
