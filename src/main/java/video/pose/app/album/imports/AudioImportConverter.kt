/*
 * Converts an audio source into a video file in two passes. The sound pass decodes PCM, resamples
 * it to 48 kHz, maps it to the planned channel count, AAC-encodes it and spills the encoded
 * samples to a side file with a fixed-size index, while a meter gathers waveform data from the raw
 * chunks. The picture pass turns the finished meter into one frame, AVC-encodes it once per second
 * of sound, and muxes it with the spilled AAC, which is read back in index order. The picture pass
 * needs the full meter and the AAC format, so it must follow the sound pass. Each loop polls the
 * stopped callback and throws Paused, and progress is split 90/10 between the passes.
 */
package video.pose.app.album.imports

import android.media.MediaFormat
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlin.math.min

/**
 * Drives the parts supplied by the factory; any failure while closing a part goes to
 * onReleaseFailed instead of propagating.
 */
class AudioImportConverter(
    private val parts: AudioImportParts,
    private val onReleaseFailed: (Throwable) -> Unit,
) {
    /**
     * Returns the encoded sound length in microseconds, derived from the resampled frame count
     * rather than from expectedUs.
     */
    fun convert(
        plan: ImportPlan,
        source: File,
        target: File,
        expectedUs: Long,
        onProgress: (Int) -> Unit,
        stopped: (File) -> Boolean,
    ): Long {
        // Spill and index sit next to the target and exist only for the duration of this call.
        val spill = File("${target.path}.aac")
        val index = SpillIndex(File("${target.path}.aac-index"))
        try {
            val meter = WaveformMeter()
            val (audioFormat, soundUs) = encodeSound(
                plan, source, spill, index, meter, expectedUs, onProgress, stopped,
            )
            val frame = WaveformArt.i420(WaveformArt.heights(meter.buckets(soundUs)))
            // Rounds the duration up to whole seconds, with at least one frame: 2_500_000 µs gives
            // 2 + 1 = 3 frames, and 0 µs gives 1.
            val seconds = (soundUs / 1_000_000 + if (soundUs % 1_000_000 == 0L) 0 else 1).coerceAtLeast(1)
            encodePicture(plan, frame, seconds, target, spill, index, audioFormat, onProgress, stopped)
            Log.i(
                "PoseImport",
                "audio import: sound ${soundUs / 1000}ms, ${index.size} aac samples, $seconds picture frames",
            )
            return soundUs
        } finally {
            // Runs on success, pause and failure alike; closing the index also deletes its file.
            index.close()
            spill.delete()
        }
    }

    // Decodes the source, resamples it to a fixed rate and spills the encoded AAC samples
    // to disk, recording each one in the index.
    private fun encodeSound(
        plan: ImportPlan,
        source: File,
        spill: File,
        index: SpillIndex,
        meter: WaveformMeter,
        expectedUs: Long,
        onProgress: (Int) -> Unit,
        stopped: (File) -> Boolean,
    ): Pair<MediaFormat, Long> {
        // Fixed output rate for the AAC encoder; every source rate is resampled to it.
        val rate = 48000
        val channels = plan.audioChannels
        val decoder = parts.decode(source)
        try {
            val encoder = parts.aacEncoder(rate, channels, plan.audioBitsPerSecond)
            try {
                return BufferedOutputStream(FileOutputStream(spill), 65536).use { out ->
                    var fedInputRate = 0
                    var resampler: LinearResampler? = null
                    var samplePosition = 0L // source frames seen
                    var fed = 0L // rate-frames queued to the encoder
                    while (true) {
                        if (stopped(spill)) throw ImportTranscoder.Paused()
                        val chunk = decoder.read() ?: break
                        // Empty chunks are skipped before the resampler or meter sees them.
                        if (chunk.frames == 0) continue
                        if (resampler == null || fedInputRate != chunk.sampleRate) {
                            // On a rate change, samplePosition is rescaled into the new rate so
                            // meter positions stay continuous: 44100 frames seen at 44100 Hz
                            // become 48000 at 48000 Hz. A fresh resampler is built for the new
                            // input rate.
                            if (fedInputRate != 0 && fedInputRate != chunk.sampleRate) {
                                samplePosition = samplePosition * chunk.sampleRate / fedInputRate
                            }
                            fedInputRate = chunk.sampleRate
                            resampler = LinearResampler(chunk.sampleRate, rate, channels)
                        }
                        // The meter sees the chunk before channel mapping, using the chunk's own
                        // channel count and rate.
                        meter.add(chunk.samples, chunk.frames, chunk.channels, chunk.sampleRate, samplePosition)
                        samplePosition += chunk.frames
                        val mapped = mapChannels(chunk, channels)
                        val (resampled, frames) = resampler.process(mapped, chunk.frames)
                        if (frames > 0) {
                            // PTS comes from frames already queued at 48 kHz, so 48000 queued
                            // frames give 1_000_000 µs.
                            encoder.queue(resampled, frames, fed * 1_000_000 / rate)
                            fed += frames
                        }
                        encoder.drain {
                            // Codec-config buffers and empty outputs are not spilled; the format
                            // is taken from encoder.format instead.
                            if (it.flags and CODEC_CONFIG == 0 && it.bytes.isNotEmpty()) {
                                out.write(it.bytes)
                                index.add(it)
                            }
                        }
                        // Sound takes the first 90% of the progress bar; the picture encode takes the rest.
                        if (expectedUs > 0) {
                            // Example: 24000 frames fed is 500_000 µs; with expectedUs 1_000_000
                            // that reports 500_000 × 90 / 1_000_000 = 45.
                            onProgress((fed * 1_000_000 / rate * SOUND_SHARE / expectedUs).toInt().coerceIn(0, SOUND_SHARE))
                        }
                    }
                    // A source that yields no resampled frames is refused rather than producing an
                    // empty track.
                    if (fed == 0L) throw ImportStageRefused("cannot_read")
                    encoder.end()
                    // Bounds the end-of-stream drain to DRAIN_LIMIT rounds so a codec that never
                    // reports done cannot loop forever.
                    var guard = 0
                    while (true) {
                        val done = encoder.drain {
                            if (it.flags and CODEC_CONFIG == 0 && it.bytes.isNotEmpty()) {
                                out.write(it.bytes)
                                index.add(it)
                            }
                        }
                        if (done) break
                        if (stopped(spill)) throw ImportTranscoder.Paused()
                        if (++guard > DRAIN_LIMIT) error("aac_drain_stalled")
                    }
                    out.flush()
                    val format = encoder.format ?: error("aac_format_missing")
                    // Example: 96000 frames fed gives 2_000_000 µs.
                    Pair(format, 1_000_000 * fed / rate)
                }
            } finally {
                close(encoder)
            }
        } finally {
            close(decoder)
        }
    }

    // Encodes the waveform picture once per second of sound and muxes it with the spilled
    // AAC. Before each video sample, every AAC sample up to one second past it is written.
    private fun encodePicture(
        plan: ImportPlan,
        frame: WaveformArt.Frame,
        seconds: Long,
        target: File,
        spill: File,
        index: SpillIndex,
        audioFormat: MediaFormat,
        onProgress: (Int) -> Unit,
        stopped: (File) -> Boolean,
    ) {
        val encoder = parts.avcEncoder(plan.width, plan.height, plan.videoBitsPerSecond)
        // If the muxer cannot be created, the already-created encoder is closed before the error
        // is rethrown.
        val muxer = try {
            parts.muxer(target)
        } catch (t: Throwable) {
            close(encoder)
            throw t
        }
        try {
            BufferedInputStream(FileInputStream(spill), 65536).use { input ->
                var videoTrack = -1
                var audioTrack = -1
                // Cursor into the index; the spill stream is read strictly sequentially, so
                // samples must be consumed in index order.
                var nextAudio = 0
                var muxing = false
                fun audioUpTo(limitUs: Long) {
                    while (nextAudio < index.size && index.pts(nextAudio) <= limitUs) {
                        val bytes = ByteArray(index.bytes(nextAudio))
                        var read = 0
                        while (read < bytes.size) {
                            val n = input.read(bytes, read, bytes.size - read)
                            // The spill holding fewer bytes than the index records is treated as
                            // an error.
                            if (n <= 0) error("aac_spill_short")
                            read += n
                        }
                        muxer.write(
                            audioTrack,
                            EncodedSample(index.pts(nextAudio), index.flags(nextAudio), bytes),
                        )
                        nextAudio++
                    }
                }
                // Tracks are added on the first real video sample, when the AVC format is known;
                // video is added first, then audio, before the muxer starts.
                fun start() {
                    videoTrack = muxer.addTrack(encoder.format ?: error("avc_format_missing"))
                    audioTrack = muxer.addTrack(audioFormat)
                    muxer.start()
                    muxing = true
                }
                fun onVideo(sample: EncodedSample) {
                    if (sample.flags and CODEC_CONFIG != 0) return
                    if (sample.bytes.isEmpty()) return
                    if (!muxing) start()
                    // Audio runs up to one second ahead of each video sample: a video sample at
                    // 2_000_000 µs first writes all AAC samples up to 3_000_000 µs.
                    audioUpTo(INTERLEAVE_US + sample.ptsUs)
                    muxer.write(videoTrack, sample)
                }
                for (i in 0 until seconds) {
                    if (stopped(target)) throw ImportTranscoder.Paused()
                    // The same frame is queued each time, with PTS at whole seconds.
                    encoder.queue(frame, 1, i * 1_000_000)
                    encoder.drain(::onVideo)
                    // The picture encode fills the last 10% of the bar, stopping short of 100%.
                    onProgress(SOUND_SHARE + ((i + 1) * (100 - SOUND_SHARE) / seconds).toInt().coerceAtMost(99 - SOUND_SHARE))
                }
                encoder.end()
                var guard = 0
                while (true) {
                    val done = encoder.drain(::onVideo)
                    if (done) break
                    if (stopped(target)) throw ImportTranscoder.Paused()
                    if (++guard > DRAIN_LIMIT) error("avc_drain_stalled")
                }
                // Fails if the encoder produced no video sample, since the muxer was never
                // started.
                if (!muxing) error("avc_no_output")
                audioUpTo(Long.MAX_VALUE) // the remaining AAC samples
                muxer.stop()
            }
        } finally {
            // Encoder is closed before the muxer; each close reports its own failure without
            // hiding an exception already in flight.
            close(encoder)
            close(muxer)
        }
    }

    /**
     * Null-tolerant, and swallows close errors into the callback so cleanup in finally blocks
     * cannot replace the original exception.
     */
    private fun close(part: Closeable?) {
        try {
            part?.close()
        } catch (t: Throwable) {
            onReleaseFailed(t)
        }
    }

    // File-backed index of the spilled AAC samples: 16 bytes each for pts, size and flags.
    private class SpillIndex(private val path: File) : Closeable {
        /**
         * Truncated on open so entries from an earlier run are never read.
         */
        private val file = RandomAccessFile(path, "rw").also { it.setLength(0) }
        var size = 0
            private set

        fun add(sample: EncodedSample) {
            // Record i starts at i × 16: pts long at +0, byte count int at +8, flags int at +12.
            file.seek(size.toLong() * 16)
            file.writeLong(sample.ptsUs)
            file.writeInt(sample.bytes.size)
            file.writeInt(sample.flags)
            size++
        }

        fun pts(i: Int): Long {
            file.seek(i.toLong() * 16)
            return file.readLong()
        }

        fun bytes(i: Int): Int {
            file.seek(i.toLong() * 16 + 8)
            return file.readInt()
        }

        fun flags(i: Int): Int {
            file.seek(i.toLong() * 16 + 12)
            return file.readInt()
        }

        override fun close() {
            // The index file is deleted even if closing it throws.
            try { file.close() } finally { path.delete() }
        }
    }

    companion object {
        /**
         * Flag bit marking codec configuration buffers, the same value as
         * MediaCodec.BUFFER_FLAG_CODEC_CONFIG.
         */
        const val CODEC_CONFIG = 2
        /**
         * Maximum drain rounds after end of stream before a stall error.
         */
        const val DRAIN_LIMIT = 2000
        // How far past each video sample's PTS the AAC samples are written ahead of it.
        const val INTERLEAVE_US = 1_000_000L
        // Share of the progress bar taken by the sound encode.
        const val SOUND_SHARE = 90
    }
}

// Downmixes to mono by averaging the first two channels, or takes the first two channels otherwise.
fun mapChannels(chunk: PcmChunk, channels: Int): ShortArray {
    // Returns the chunk's own array when no mapping is needed.
    if (chunk.channels == channels) return chunk.samples
    val out = ShortArray(chunk.frames * channels)
    for (f in 0 until chunk.frames) {
        val base = f * chunk.channels
        if (channels == 1) {
            // Summed as Int before halving, so no overflow: 100 and 300 give 200. A mono source
            // uses index min(1, 0) = 0, averaging the sample with itself.
            out[f] = ((chunk.samples[base] + chunk.samples[base + min(1, chunk.channels - 1)]) / 2).toShort()
        } else {
            out[f * channels] = chunk.samples[base]
            // A mono source is duplicated into both output channels through the same min(1,
            // channels − 1) index.
            out[f * channels + 1] = chunk.samples[base + min(1, chunk.channels - 1)]
        }
    }
    return out
}
