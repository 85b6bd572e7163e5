/*
 * Decodes the first video track of a file to flexible YUV frames and keeps a time-spaced,
 * size-capped list of sampled frames. `sample` drives the extractor and decoder in one loop that
 * feeds input and drains output. Whenever a frame's presentation time reaches the next sample
 * time, it hands the image to `cells`, which copies the three planes into reused arrays. Each
 * stored frame's end time is stretched to the start of the next one. Between decode steps, the
 * caller's `yieldToCapture` runs with at least 100 ms between calls.
 */
package video.pose.app.target

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import video.pose.core.target.PixelPlane
import video.pose.core.target.SampleFrame

/**
 * YUV sampler for capped target video scans. With [flatOut] set, the decoder is configured at high
 * priority and a 240 operating rate; if that is rejected, it falls back to normal priority at 30.
 */
class TargetFrameSampler(
    private val flatOut: Boolean = true,
) {
    /**
     * `decodeMs` covers the whole call, setup included; `durationUs` is the end time given to the
     * last frame.
     */
    class Result(val frames: List<SampleFrame>, val decodeMs: Long, val lastPtsUs: Long, val durationUs: Long)

    companion object {
        /**
         * This is the minimum sample spacing; longer videos use a wider one so roughly
         * `MAX_SAMPLES` frames span the duration.
         */
        const val PERIOD_US = 500_000L
        const val MAX_SAMPLES = 1200
    }

    /**
     * Throws when there is no video track, timestamps go backwards, the decoder stalls or no frame
     * was sampled; the decoder and extractor are released in every case.
     */
    suspend fun sample(file: File, yieldToCapture: suspend () -> Unit): Result {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        val samples = mutableListOf<SampleFrame>()
        val started = SystemClock.elapsedRealtime()
        try {
            extractor.setDataSource(file.path)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: throw IllegalStateException("source_no_video")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else -1L
            // A one-hour video gives 3_600_000_000 / 1200 = 3_000_000 µs; a missing duration gives
            // -1 / 1200 = 0, so 500 ms is used.
            var periodUs = maxOf(PERIOD_US, durationUs / MAX_SAMPLES)
            // Flexible YUV is requested so `getOutputImage` can return a plane-based `Image`.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            val codec = MediaCodec.createDecoderByType(checkNotNull(format.getString(MediaFormat.KEY_MIME)))
            decoder = codec
            if (!flatOut) {
                codec.configure(format, null, null, 0)
            } else {
                format.setInteger(MediaFormat.KEY_PRIORITY, 1)
                format.setInteger(MediaFormat.KEY_OPERATING_RATE, 240)
                try {
                    codec.configure(format, null, null, 0)
                } catch (e: Exception) {
                    // The high-rate hints were rejected; retry with ordinary settings.
                    codec.reset()
                    // `reset` returns the codec to its uninitialized state, which a second
                    // `configure` needs.
                    format.setInteger(MediaFormat.KEY_PRIORITY, 0)
                    format.setInteger(MediaFormat.KEY_OPERATING_RATE, 30)
                    codec.configure(format, null, null, 0)
                }
            }
            codec.start()
            var inputDone = false
            var outputDone = false
            // Starting at 0 makes the first frame with a non-negative timestamp a sample.
            var nextSample = 0L
            var lastPts = -1L
            val info = MediaCodec.BufferInfo()
            var lastProgress = SystemClock.elapsedRealtime()
            // Starting at -100 forces a yield on the first pass, since `elapsedRealtime` is never
            // negative.
            var lastCaptureCheck = -100L
            // These buffers are reused for every frame and only ever grow.
            val planes = arrayOf(ByteArray(0), ByteArray(0), ByteArray(0))
            while (!outputDone) {
                coroutineContext.ensureActive()
                val now = SystemClock.elapsedRealtime()
                // Time spent inside `yieldToCapture` is added to `lastProgress` so it does not
                // count toward the stall limit.
                if (now - lastCaptureCheck >= 100) { yieldToCapture(); lastCaptureCheck = now; lastProgress += SystemClock.elapsedRealtime() - now }
                if (!inputDone) {
                    // A zero timeout makes this non-blocking; when no input slot is free, the loop
                    // goes straight to draining output.
                    val input = codec.dequeueInputBuffer(0)
                    if (input >= 0) {
                        val buffer = checkNotNull(codec.getInputBuffer(input))
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                // Waits up to 10 ms; negative results such as a format change or try-again are
                // ignored.
                val output = codec.dequeueOutputBuffer(info, 10_000)
                if (output >= 0) {
                    lastProgress = SystemClock.elapsedRealtime()
                    try {
                        // Empty or negative-time buffers skip sampling but still reach the
                        // end-of-stream check and release below.
                        if (info.size > 0 && info.presentationTimeUs >= 0) {
                            if (info.presentationTimeUs < lastPts) throw IllegalArgumentException("source_pts_regression")
                            lastPts = info.presentationTimeUs
                            if (lastPts >= nextSample) {
                                val outputFormat = codec.getOutputFormat(output)
                                val fullRange = outputFormat.containsKey(MediaFormat.KEY_COLOR_RANGE) &&
                                    outputFormat.getInteger(MediaFormat.KEY_COLOR_RANGE) == MediaFormat.COLOR_RANGE_FULL
                                val image = checkNotNull(codec.getOutputImage(output)) { "decoder_no_yuv_image" }
                                val bt709 = outputFormat.containsKey(MediaFormat.KEY_COLOR_STANDARD) &&
                                    outputFormat.getInteger(MediaFormat.KEY_COLOR_STANDARD) ==
                                        MediaFormat.COLOR_STANDARD_BT709
                                // A missing range key is treated as limited range.
                                val sample = image.use { cells(it, planes, !fullRange, lastPts) }
                                val decoded = if (bt709) sample.fromBt709() else sample
                                val rotated = decoded.rotated(rotation)
                                // The previous sample now ends where this one starts.
                                if (samples.isNotEmpty()) {
                                    val last = samples.last()
                                    samples[samples.lastIndex] = last.at(last.timeUs, lastPts)
                                }
                                samples += rotated
                                // With 1201 samples, indices 0, 2, …, 1200 leave 601, and the
                                // newest frame is always kept; doubling the period keeps later
                                // spacing consistent with the thinned list.
                                if (samples.size > MAX_SAMPLES) {
                                    // Keep every other sample and stretch each one up to the next kept start.
                                    val kept = samples.filterIndexed { index, _ -> index % 2 == 0 }
                                    samples.clear()
                                    kept.forEachIndexed { i, frame ->
                                        val next = kept.getOrNull(i + 1)?.timeUs ?: frame.timeUs + 1
                                        samples += frame.at(frame.timeUs, next)
                                    }
                                    periodUs *= 2
                                }
                                nextSample = lastPts + periodUs
                            }
                        }
                        // End of stream can arrive on a buffer that also carries a frame, so this
                        // is read after sampling.
                        outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    } finally {
                        codec.releaseOutputBuffer(output, false)
                    }
                }
                // Only a dequeued output buffer resets this timer, and time spent yielding to capture
                // is not counted, so 20 s without any decoded output fails the scan.
                if (SystemClock.elapsedRealtime() - lastProgress >= 20_000) error("decoder_stalled")
            }
            if (samples.isEmpty() || lastPts < 0) error("source_scan_incomplete")
            // Without a duration (-1), the last frame ends one microsecond after the last decoded
            // timestamp.
            val end = kotlin.math.max(durationUs, lastPts + 1)
            if (end > samples.last().timeUs) {
                val last = samples.last()
                samples[samples.lastIndex] = last.at(last.timeUs, end)
            }
            return Result(samples, SystemClock.elapsedRealtime() - started, lastPts, end)
        } finally {
            // These calls are wrapped because `stop` can throw when the codec was never started,
            // for instance after a failed configure.
            runCatching { decoder?.stop() }
            runCatching { decoder?.release() }
            extractor.release()
        }
    }

    /**
     * Builds a single-frame sample covering `timeUs` to `timeUs + 1`; `sample` later extends its
     * end.
     */
    private fun cells(image: Image, planes: Array<ByteArray>, limited: Boolean, timeUs: Long): SampleFrame {
        val crop = image.cropRect
        val (cw, ch) = SampleFrame.cells(crop.width(), crop.height())
        fun plane(i: Int): PixelPlane {
            val p = image.planes[i]
            // Reading a duplicate leaves the image buffer's own position untouched.
            val buf = p.buffer.duplicate()
            // The array may end up longer than the plane data, so consumers must rely on stride
            // and offset, not array length.
            if (planes[i].size < buf.remaining()) planes[i] = ByteArray(buf.remaining())
            buf.get(planes[i], 0, buf.remaining())
            // Chroma planes are at half resolution in both axes. For example, crop left 16 and top
            // 8 with row stride 512 and pixel stride 2 give an offset of 4 * 512 + 8 * 2 = 2064.
            val xDiv = if (i == 0) 1 else 2
            val yDiv = if (i == 0) 1 else 2
            return PixelPlane(
                planes[i], p.rowStride, p.pixelStride,
                crop.top / yDiv * p.rowStride + crop.left / xDiv * p.pixelStride,
            )
        }
        return SampleFrame.fromPlanes(plane(0), plane(1), plane(2), crop.width(), crop.height(), cw, ch, limited, timeUs, timeUs + 1)
    }
}
