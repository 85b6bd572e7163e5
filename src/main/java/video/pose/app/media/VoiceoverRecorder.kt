package video.pose.app.media

import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import video.pose.app.album.VoiceoverJournal

/**
 * One voice-over recording: the seam between VoiceoverEncoder and its output file.
 *
 * - **Encoder callback:** only hands off. ADTS framing, file I/O, the fsync cadence and the journal sync are owned
 *   by one writer thread.
 * - [finish] is the normal stop: the encoder is asked for end of stream and everything it still delivers is kept.
 * - [lose] ends without a normal stop; a short loss-drain timer force-closes if the codec never emits EOS.
 *
 * [onWriterDone] fires once, on the writer thread, after the file is synced and closed.
 */
class VoiceoverRecorder(
    private val encoder: VoiceoverEncoder,
    private val audioFile: File,
    private val journal: VoiceoverJournal?,
    private val nowUs: () -> Long,  // micros on the same clock as the encoder's sample timestamps
    private val onReleased: (Boolean) -> Unit,
    private val onWriterDone: (Outcome) -> Unit,
    private val onLimit: (Limit) -> Unit = {},
    private val wallMs: () -> Long = SystemClock::elapsedRealtime,
    private val capMs: Long = CAP_MS,
    private val capBytes: Long = CAP_BYTES,
    private val lossDrainMs: Long = LOSS_DRAIN_MS,
    private val onReleaseRequested: () -> Unit = {},
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "pose-voiceover-writer").apply { isDaemon = true }
    },
    private val releaser: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "pose-voiceover-release").apply { isDaemon = true }
    },
    /** Runs encoder control calls (stop) off the caller's thread. */
    private val mic: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "pose-voiceover-mic").apply { isDaemon = true }
    },
) {
    enum class Limit { DURATION, BYTES, WRITE_FAILED }

    /** [truncatedMs] is set only after a loss: how far the loss instant lies past the kept audio. */
    data class Outcome(
        val units: Long,
        val bytes: Long,
        val failed: String?,
        val normal: Boolean,
        val truncatedMs: Long?,
    )

    // ── intake (lock-guarded) ──
    private enum class Intake { IDLE, OPEN, DRAINING, CLOSED }

    private val lock = Any()
    private var intake = Intake.IDLE
    private var lossAtUs: Long? = null
    private var normal = false
    /** Timestamp of the first handed-off sample; null until one arrives. */
    @Volatile private var firstPtsUs: Long? = null

    // ── owned by the writer thread ──
    private var out: FileOutputStream? = null
    private var units = 0L
    private var bytes = 0L
    private var lastSyncMs = 0L
    private var failure: String? = null
    private val limited = AtomicBoolean(false)

    // ── owned by the release workers ──
    private val released = AtomicBoolean(false)

    /** Time since the first accepted AAC packet, in ms. */
    fun tMs(): Long = firstPtsUs?.let { ((nowUs() - it) / 1000).coerceAtLeast(0) } ?: 0L

    /** [admitted] is passed to [VoiceoverEncoder.startGated] as its gate. */
    fun start(admitted: () -> Boolean = { true }) {
        // Before lose, a repeat call throws. After lose before start, intake is CLOSED, so start
        // throws too.
        check(synchronized(lock) {
            if (intake != Intake.IDLE) return@synchronized false
            intake = Intake.OPEN
            true
        }) { "started twice" }
        // The file is opened on the writer thread, ahead of any queued write.
        writer.execute {
            try {
                // Append mode keeps bytes already in the file; units, bytes and both caps count
                // only this recording's writes.
                out = FileOutputStream(audioFile, true)
                lastSyncMs = wallMs()
            } catch (e: Exception) {
                failure = "open: ${e.message}"
            }
        }
        try {
            encoder.startGated(object : EncoderOutputListener {
                override fun onFormat(format: CodecOutputFormat) {
                    // Each ADTS header carries the stream configuration, so the format is not needed.
                }
                override fun onSample(ptsUs: Long, sync: Boolean, bytes: ByteArray, outputElapsedNs: Long) {
                    // Handoff only; file I/O runs on the writer thread.
                    handoff(ptsUs, bytes)
                }
                override fun onEnd() { close(null) }
                override fun onError(reason: String) { close(reason) }
            }, admitted)
        } catch (e: Exception) {
            // The open task is already queued, so finishWriter still runs after it and reports the
            // outcome before the exception propagates.
            close("start: ${e.message}")
            throw e
        }
    }

    /** Encoder callback thread. */
    internal fun handoff(ptsUs: Long, payload: ByteArray) {
        synchronized(lock) {
            if (intake != Intake.OPEN && intake != Intake.DRAINING) return
            if (firstPtsUs == null) firstPtsUs = ptsUs
            // Queued while still holding the lock, so no write can land behind the finishWriter
            // task that close queues once intake is CLOSED.
            writer.execute { write(payload) }
        }
    }

    /** The normal stop: ask the encoder for end of stream and keep everything it still delivers. */
    fun finish() {
        synchronized(lock) {
            if (intake != Intake.OPEN) return  // already ended
            intake = Intake.DRAINING
            normal = true
        }
        // The stop call may block, so it never runs on the caller's thread.
        control { runCatching { encoder.stop() }.onFailure { close("stop: ${it.message}") } }
    }

    private fun control(task: () -> Unit) {
        try {
            mic.execute { runCatching(task) }
        } catch (_: Throwable) {
            // The mic executor may already be shut down; run the task on a fresh daemon thread instead.
            Thread({ runCatching(task) }, "pose-voiceover-mic").apply { isDaemon = true }.start()
        }
    }

    /**
     * Ends the recording without a normal stop. Before [start] this closes right away; afterwards it records the
     * loss instant, stops the encoder if it was still open, and force-closes after [lossDrainMs] if no EOS arrives.
     */
    fun lose() {
        val shouldStop: Boolean? = synchronized(lock) {
            if (intake != Intake.CLOSED && intake != Intake.IDLE) {
                // A second loss is ignored, so the first loss instant is the one reported.
                if (lossAtUs != null) return
                lossAtUs = nowUs()
                normal = false
                val wasOpen = intake == Intake.OPEN
                intake = Intake.DRAINING
                wasOpen
            } else {
                if (intake != Intake.IDLE) return
                intake = Intake.CLOSED
                null
            }
        }
        if (shouldStop == null) {
            // Never started: nothing to drain.
            releaseCodec()
            writer.execute { finishWriter(null, false, null) }
            return
        }
        // If finish already moved intake to DRAINING, the stop was requested there and is not sent
        // again.
        if (shouldStop) {
            control { encoder.stop() }
        }
        // Close is idempotent, so this timer does nothing when EOS arrives first. The releaser may
        // already be shut down by releaseCodec, and schedule then throws, hence runCatching.
        runCatching { releaser.schedule({ close(null) }, lossDrainMs, TimeUnit.MILLISECONDS) }
    }

    /** Idempotent. Queues the writer's completion behind any pending writes, then releases the codec. */
    private fun close(error: String?) {
        synchronized(lock) {
            if (intake == Intake.CLOSED || intake == Intake.IDLE) return
            intake = Intake.CLOSED
            val lost = lossAtUs
            // A loss clears normal, so a recording that was finishing and is then lost reports
            // normal = false.
            val clean = normal && error == null
            writer.execute { finishWriter(error, clean, lost) }
        }
        releaseCodec()
    }

    /** Writer thread. */
    private fun write(payload: ByteArray) {
        val stream = out ?: return     // file never opened
        if (failure != null) return    // nothing more is written after a failure
        val framed = payload.size + ADTS_HEADER
        // Checked before writing, so a frame that would cross the cap is dropped whole and this
        // recording adds at most capBytes.
        if (bytes + framed > capBytes) { limit(Limit.BYTES); return }
        try {
            stream.write(adtsHeader(payload.size))
            stream.write(payload)
            units++
            bytes += framed
            val now = wallMs()
            // Paced by wall time but only tested when a sample arrives, so a silent stretch delays
            // the next sync.
            if (now - lastSyncMs >= SYNC_MS) { syncBoth(stream); lastSyncMs = now }
        } catch (e: Exception) {
            failure = "write: ${e.message}"
            limit(Limit.WRITE_FAILED)
            return
        }
        // Checked after the write. With a 15-minute cap, 42,187 units give 899,989 ms and pass,
        // and the 42,188th gives 900,010 ms and reports DURATION. Writing is not stopped here.
        if ((units * SAMPLES_PER_UNIT * 1000) / SAMPLE_RATE >= capMs) {
            limit(Limit.DURATION)
        }
    }

    /** Writer thread. Reports at most one limit. */
    private fun limit(which: Limit) {
        if (limited.compareAndSet(false, true)) {
            runCatching { onLimit(which) }
        }
    }

    /** Writer thread. File first, then the journal. */
    private fun syncBoth(stream: FileOutputStream) {
        stream.flush()
        stream.fd.sync()
        journal?.sync()
    }

    /** Writer thread. Syncs and closes the file and the journal, then reports the outcome. */
    private fun finishWriter(error: String?, normal: Boolean, lossAt: Long?) {
        out?.let { stream ->
            runCatching { syncBoth(stream) }.onFailure { if (failure == null) failure = "sync: ${it.message}" }
            runCatching { stream.close() }
        }
        out = null
        runCatching { journal?.close() }
        // After a loss: time between the end of the kept audio and the loss instant.
        val first = firstPtsUs
        val truncatedMs = lossAt?.let { loss ->
            if (first != null) ((loss - first) / 1000 - durationMs(units)).coerceAtLeast(0) else 0L
        }
        runCatching {
            onWriterDone(
                Outcome(
                    units = units,
                    bytes = bytes,
                    failed = failure ?: error,
                    normal = normal,
                    truncatedMs = truncatedMs,
                )
            )
        }
        // Shutting down from inside its own task is fine: intake is CLOSED, so nothing else is
        // queued. The later control falls back to a fresh thread.
        writer.shutdown()
        mic.shutdown()
    }

    /** Runs once. [onReleased] is reported at most once: the encoder's result, or false if the release failed. */
    private fun releaseCodec() {
        if (!released.compareAndSet(false, true)) return
        runCatching(onReleaseRequested)
        val delivered = AtomicBoolean(false)
        fun report(ok: Boolean) {
            // encoder.release may report and then throw; only the first result reaches onReleased.
            if (delivered.compareAndSet(false, true)) runCatching { onReleased(ok) }
        }
        try {
            releaser.execute {
                try {
                    encoder.release(::report)
                } catch (_: Throwable) {
                    report(false)
                }
                releaser.shutdown()
            }
        } catch (_: Throwable) {
            report(false)
        }
    }

    companion object {
        const val SAMPLE_RATE = 48_000
        const val SAMPLES_PER_UNIT = 1024
        const val ADTS_HEADER = 7

        /** Per-recording size ceiling. */
        const val CAP_BYTES = 8 * 1024 * 1024L
        const val CAP_MS = 15 * 60_000L  // 15 minutes per recording.
        const val SYNC_MS = 2000L
        const val LOSS_DRAIN_MS = 500L

        /** Duration from units, never from bytes: ADTS overhead is payload-dependent. */
        fun durationMs(units: Long): Long = units * SAMPLES_PER_UNIT * 1000 / SAMPLE_RATE

        /**
         * Counts the complete ADTS frames at the start of [bytes]; returns the count and the number of bytes they
         * cover. Stops at the first missing sync word, bad length or incomplete frame.
         */
        fun completeFrames(bytes: ByteArray): Pair<Long, Int> {
            var offset = 0
            var frames = 0L
            while (offset + ADTS_HEADER <= bytes.size &&
                bytes[offset].toInt() == -1 &&
                (bytes[offset + 1].toInt() and 0xf6) == 0xf0
            ) {
                val frame = ((bytes[offset + 3].toInt() and 3) shl 11) or
                    ((bytes[offset + 4].toInt() and 0xff) shl 3) or
                    ((bytes[offset + 5].toInt() and 0xff) ushr 5)
                // A length below the header size would leave offset stuck or moving backwards;
                // stopping here also drops a trailing partial frame.
                if (frame < ADTS_HEADER || offset + frame > bytes.size) break
                frames++
                offset += frame
            }
            return frames to offset
        }

        /** The 7-byte no-CRC ADTS header for one frame; AAC-LC, 48 kHz, mono. */
        fun adtsHeader(payload: Int): ByteArray {
            val frame = payload + ADTS_HEADER
            val profile = 1  // audio object type 2 (AAC-LC) minus 1
            val sampleRateIndex = 3  // 48 kHz
            val channelConfig = 1  // mono
            return byteArrayOf(
                0xff.toByte(),
                0xf1.toByte(),  // MPEG-4, no CRC
                ((profile shl 6) or (sampleRateIndex shl 2) or (channelConfig shr 2)).toByte(),
                (((channelConfig and 3) shl 6) or (frame shr 11)).toByte(),
                ((frame shr 3) and 0xff).toByte(),
                (((frame and 7) shl 5) or 0x1f).toByte(),  // fullness all-ones = VBR
                0xfc.toByte(),  // one raw data block
            )
        }
    }
}
