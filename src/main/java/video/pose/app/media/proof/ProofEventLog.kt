/*
 * Records media-pipeline diagnostics as JSON lines, one file per stream plus a shared harness
 * file, and keeps per-stream counters that callers can read as snapshots. Each event method works
 * out a stream id from a capture token, an execution id or the current stream. It then updates
 * that stream's Stats under the Stats monitor and queues a formatted line. One daemon thread takes
 * lines off the queue and appends them through buffered writers. The token and execution maps are
 * filled only by stream_created events, so sink and recorder callbacks that arrive before it go to
 * the harness file. flush puts a marker in the queue and waits for the writer to reach it; close
 * flushes and then stops the writer.
 */
package video.pose.app.media.proof

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import video.pose.core.interval.RecorderEvent
import video.pose.core.media.EncodedSample
import video.pose.core.media.InitResult
import video.pose.core.media.MediaDiagnostics
import video.pose.core.media.OpenedCapture
import video.pose.core.media.StreamPlan
import video.pose.core.media.TrackKind

/**
 * Structured proof log fed through [MediaDiagnostics], sink callbacks,
 * recorder events and driver calls. Files under [root]:
 *
 *  - `<streamId>/events.jsonl` — the per-stream timeline.
 *  - `harness.jsonl` — events with no stream, plus stream-tagged mirrors of
 *    harness events.
 *
 * Per-stream counters are kept in [Stats] objects guarded by their own
 * monitor. All writes go through one background writer thread via a queue.
 * Every public event method swallows its own faults.
 */
class ProofEventLog(
    private val root: File,
    private val elapsedNs: () -> Long,
    private val wallMs: () -> Long = { System.currentTimeMillis() },
) : MediaDiagnostics, AutoCloseable {

    // Mutable per-stream counters. They are read and written only inside synchronized(this),
    // through withStats or snapshot, because the event methods are called from many threads.
    private class Stats(val streamId: String) {
        var executionId: Long? = null
        var token: Long? = null
        var codec: String? = null
        var encoder: String? = null
        var width: Int? = null
        var height: Int? = null
        var rotation: Int? = null
        var audioRequested: Boolean? = null
        var audioActive: Boolean? = null
        var videoCodecString: String? = null
        var audioCodecString: String? = null
        var videoSamples = 0L
        var audioSamples = 0L
        var videoParts = 0L
        var audioParts = 0L
        var validFrames = 0L
        /**
         * Holds the log clock (elapsedNs) when the frame arrived; lastValidFrameMs holds the
         * frame's own elapsed time taken from the event.
         */
        var lastValidFrameNs: Long? = null
        var lastValidFrameMs: Long? = null
        var validAfterStop = 0L
        /**
         * Set at most once, by onDriverCall, when a stop call returns. While it is null, no frame
         * counts as after stop.
         */
        var stopFenceNs: Long? = null
        /**
         * A value of -1 means no video sample has been seen yet. The first sample then only sets
         * the baseline, and no gap is measured.
         */
        var lastVideoPtsUs = -1L
        var lastVideoOutputNs = -1L
        var maxPtsGapUs = 0L
        var maxOutputGapNs = 0L
        var gapsOver100 = 0L
        var status: String? = null
        var failure: String? = null
        var partTargetMs: Int? = null

        /**
         * Fields are passed by position, so their order must match the StreamSnapshot constructor,
         * where several fields are renamed (lastValidFrameNs becomes lastValidFrameElapsedNs).
         * Callers hold the Stats monitor.
         */
        fun snapshot() = StreamSnapshot(
            streamId, executionId, token, codec, encoder, width, height, rotation,
            audioRequested, audioActive, videoCodecString, audioCodecString,
            videoSamples, audioSamples, videoParts, audioParts,
            validFrames, lastValidFrameNs, lastValidFrameMs, validAfterStop, stopFenceNs,
            maxPtsGapUs, maxOutputGapNs, gapsOver100,
            status, failure, partTargetMs,
        )
    }

    /**
     * Point-in-time copy of one stream's collected stats.
     */
    data class StreamSnapshot(
        val streamId: String,
        val executionId: Long?,
        val token: Long?,
        val codec: String?,
        val encoder: String?,
        val width: Int?,
        val height: Int?,
        val rotation: Int?,
        val audioRequested: Boolean?,
        val audioActive: Boolean?,
        val videoCodecString: String?,
        val audioCodecString: String?,
        val videoSamples: Long,
        val audioSamples: Long,
        val videoParts: Long,
        val audioParts: Long,
        val validFrames: Long,
        val lastValidFrameElapsedNs: Long?,
        val lastValidFrameMediaMs: Long?,
        val validFramesAfterStop: Long,
        val stopFenceElapsedNs: Long?,
        val maxVideoPtsGapUs: Long,
        val maxVideoOutputGapNs: Long,
        val videoGapsOver100Ms: Long,
        val status: String?,
        val failure: String?,
        val partTargetMs: Int?,
    )

    // Queue items. A Line carries one rendered JSON line for a stream, or for the harness file
    // when its id is null. A Flush carries a latch that the writer counts down after flushing.
    private sealed interface Item
    private class Line(val streamId: String?, val text: String) : Item
    private class Flush(val latch: CountDownLatch) : Item

    // Unbounded, so put never blocks the threads that report events.
    private val queue = LinkedBlockingQueue<Item>()
    // Maps token to streamId and is filled by stream_created. An unknown token gives null, which
    // sends the line to harness.jsonl.
    private val tokens = ConcurrentHashMap<Long, String>()
    // Maps executionId to streamId and is filled by stream_created. Recorder events and driver
    // calls use it to find their stream.
    private val executions = ConcurrentHashMap<Long, String>()
    private val stats = ConcurrentHashMap<String, Stats>()
    // ArrayDeque is not thread-safe, so every access is wrapped in synchronized(errors).
    private val errors = ArrayDeque<String>()

    // Once this is set, write drops every event and flush returns true at once.
    @Volatile private var closed = false

    /** The stream most recently announced by a stream_created event. */
    @Volatile var currentStreamId: String? = null
        private set

    // Only the writer thread increments this. It is volatile so other threads read a current
    // count.
    @Volatile var writeFailures: Long = 0L
        private set

    // Started in the constructor, so lines are written from the moment the object exists. As a
    // daemon thread it does not keep the JVM alive.
    private val writerThread = Thread(::drain, "pose-proof-log").apply {
        isDaemon = true
        start()
    }

    // ---- MediaDiagnostics --------------------------------------------------

    override fun event(streamId: String, name: String, fields: Map<String, Any?>) = guarded {
        // Taken once so that every line written by this call carries the same elapsedNs.
        val stamp = elapsedNs()
        // For example, "capture:42" parses to 42, which is looked up in tokens. If 42 is unknown
        // or the suffix is not a number, the line goes to harness.jsonl.
        if (streamId.startsWith("capture:")) {
            // Capture-tagged events go to the stream bound to that token, if any.
            val streamTag = streamId.substringAfter("capture:").toLongOrNull()?.let(tokens::get)
            write(streamTag, "platform_$name", fields + mapOf("captureTag" to streamId), stamp)
            return@guarded
        }
        // An empty stream id means no stream: no Stats are touched and the line goes to the
        // harness file.
        val sid = streamId.ifEmpty { null }
        var extra: Map<String, Any?> = emptyMap()
        // Only the named events change Stats. Every branch falls through to the recorder_ write at
        // the end, so summary and failure lines come before it in the file.
        if (sid != null) when (name) {
            "stream_created" -> withStats(sid) {
                // Casting through Number accepts both Int and Long values; a missing or
                // non-numeric field becomes null.
                executionId = (fields["executionId"] as? Number)?.toLong()
                token = (fields["token"] as? Number)?.toLong()
                codec = fields["codec"]?.toString()
                encoder = fields["encoder"]?.toString()
                audioRequested = fields["audio"] as? Boolean
            }.also {
                // Runs after the Stats lock is released. From here on, sink and recorder events
                // that carry this token or execution go to sid, and sid becomes currentStreamId.
                it.executionId?.let { id -> executions[id] = sid }
                it.token?.let { tk -> tokens[tk] = sid }
                currentStreamId = sid
            }
            "capture_opened" -> withStats(sid) {
                width = (fields["width"] as? Number)?.toInt()
                height = (fields["height"] as? Number)?.toInt()
                rotation = (fields["rotation"] as? Number)?.toInt()
                // The encoder is overwritten only when the field is present; otherwise the value
                // from stream_created stays.
                fields["encoder"]?.let { e -> encoder = e.toString() }
                audioActive = fields["audioActive"] as? Boolean
            }
            "init_sealed" -> withStats(sid) {
                // Any kind other than the string "AUDIO", including a missing kind, is treated as
                // video.
                if (fields["kind"] == "AUDIO") audioCodecString = fields["codec"]?.toString()
                else videoCodecString = fields["codec"]?.toString()
            }
            "part_sealed" -> withStats(sid) {
                // The extra map adds sealedElapsedNs to the recorder_part_sealed line.
                if (fields["kind"] == "AUDIO") audioParts++ else videoParts++
                extra = mapOf("sealedElapsedNs" to stamp)
            }
            "stream_finished" -> withStats(sid) { status = fields["status"]?.toString() }.also {
                // Summary of the finished stream's frame gaps and counters.
                stats[sid]?.let { st -> synchronized(st) { st.snapshot() } }?.let { s ->
                    write(sid, "frame_gap_summary", mapOf(
                        "maxVideoPtsGapMs" to s.maxVideoPtsGapUs / 1_000.0,
                        "maxVideoOutputGapMs" to s.maxVideoOutputGapNs / 1_000_000.0,
                        "videoGapsOver100Ms" to s.videoGapsOver100Ms,
                        "videoSamples" to s.videoSamples,
                        "audioSamples" to s.audioSamples,
                        "validFrames" to s.validFrames,
                        "validFramesAfterStop" to s.validFramesAfterStop,
                    ), stamp)
                }
            }
            "recorder_failed" -> withStats(sid) { if (failure == null) failure = fields["reason"]?.toString() }
                .also {
                    // Stats keep only the first failure reason, but every recorder_failed writes
                    // its own failure line and error entry.
                    write(sid, "failure", mapOf("reason" to fields["reason"], "source" to "recorder"), stamp)
                    recordError("$sid failed: ${fields["reason"]}")
                }
        }
        // With map +, keys in extra replace keys of the same name in fields.
        write(sid, "recorder_$name", fields + extra, stamp)
    }

    // ---- sink callbacks ----------------------------------------------------

    fun onOpenRequested(token: Long, plan: StreamPlan, audio: Boolean) = guarded {
        // For an unknown token no Stats are changed and the line goes to the harness file.
        val sid = tokens[token]
        if (sid != null) withStats(sid) { partTargetMs = plan.partTargetMs }
        write(sid, "sink_open_requested", mapOf(
            "token" to token, "codec" to plan.codec.name, "encoder" to plan.encoderName,
            "spec" to plan.spec.specKey, "bitrateMode" to plan.bitrateMode.name,
            "partTargetMs" to plan.partTargetMs, "audio" to audio,
        ), elapsedNs())
    }

    // No Stats are changed here; capture dimensions are taken from capture_opened events.
    fun onOpened(token: Long, actual: OpenedCapture) = guarded {
        write(tokens[token], "sink_opened", mapOf(
            "token" to token, "width" to actual.width, "height" to actual.height,
            "rotation" to actual.rotationDegrees, "encoder" to actual.encoderName,
            "audioActive" to actual.audioActive,
        ), elapsedNs())
    }

    // Only the size of the init data is logged, not its bytes.
    fun onInit(token: Long, kind: TrackKind, init: InitResult) = guarded {
        write(tokens[token], "sink_init", mapOf(
            "token" to token, "kind" to kind.name, "codec" to init.codecString,
            "bytes" to init.bytes.size,
        ), elapsedNs())
    }

    // The stamp is taken once, so a frame_gap line and its sample line share the same elapsedNs.
    fun onSample(token: Long, kind: TrackKind, sample: EncodedSample) = guarded {
        val stamp = elapsedNs()
        val sid = tokens[token]
        var gapEvent: Map<String, Any?>? = null
        // For an unknown token there are no counters and no gap check, but the sample line is
        // still written to the harness file.
        if (sid != null) withStats(sid) {
            if (kind == TrackKind.VIDEO) {
                videoSamples++
                if (lastVideoPtsUs >= 0) {
                    // Example: previous PTS 1_000_000 µs and this one 1_150_000 µs give a gap of
                    // 150_000, which is above 100_000. gapsOver100 goes up by one and ptsGapMs is
                    // 150.0. A gap of exactly 100_000 is not counted.
                    val ptsGap = sample.ptsElapsedUs - lastVideoPtsUs
                    // The output gap is in nanoseconds. Its maximum is tracked on its own, and
                    // only the PTS gap can raise a frame_gap event.
                    val outGap = sample.outputNs - lastVideoOutputNs
                    // The maximum is updated before the event map is built, so maxPtsGapMs already
                    // includes this gap.
                    if (ptsGap > maxPtsGapUs) maxPtsGapUs = ptsGap
                    if (outGap > maxOutputGapNs) maxOutputGapNs = outGap
                    if (ptsGap > GAP_EVENT_US) {
                        gapsOver100++
                        gapEvent = mapOf(
                            "ptsGapMs" to ptsGap / 1_000.0,
                            "outputGapMs" to outGap / 1_000_000.0,
                            "afterPtsUs" to lastVideoPtsUs,
                            "atPtsUs" to sample.ptsElapsedUs,
                            "maxPtsGapMs" to maxPtsGapUs / 1_000.0,
                        )
                    }
                }
                // The baseline moves on every video sample. A PTS that goes backwards gives a
                // negative gap, which never raises the maximum.
                lastVideoPtsUs = sample.ptsElapsedUs
                lastVideoOutputNs = sample.outputNs
            } else audioSamples++
        }
        // The frame_gap line is queued ahead of the sample line it belongs to.
        gapEvent?.let { write(sid, "frame_gap", it, stamp) }
        write(sid, if (kind == TrackKind.VIDEO) "sample" else "audio_sample", mapOf(
            "ptsUs" to sample.ptsElapsedUs, "dtsUs" to sample.ptsElapsedUs, "sync" to sample.sync,
            "bytes" to sample.bytes.size, "outputElapsedNs" to sample.outputNs, "token" to token,
        ), stamp)
    }

    // The error is recorded even when the token maps to no stream.
    fun onFailed(token: Long, reason: String) = guarded {
        write(tokens[token], "sink_failed", mapOf("token" to token, "reason" to reason), elapsedNs())
        recordError("capture token $token failed: $reason")
    }

    fun onClosed(token: Long, clean: Boolean) = guarded {
        write(tokens[token], "sink_closed", mapOf("token" to token, "clean" to clean), elapsedNs())
    }

    // ---- RecorderEvent plane -----------------------------------------------

    fun onRecorderEvent(event: RecorderEvent) = guarded {
        val now = elapsedNs()
        // An unknown execution gives a null sid, so the line goes to the harness file with
        // afterStop false.
        val sid = executions[event.executionId]
        when (event) {
            is RecorderEvent.ValidFrame -> {
                // A frame arriving after the stream's stop fence is counted
                // and flagged as afterStop.
                var afterStop = false
                if (sid != null) withStats(sid) {
                    validFrames++
                    lastValidFrameNs = now
                    lastValidFrameMs = event.frameElapsedMs
                    // The frame counts as after stop only when it arrives strictly later than the
                    // fence. With a fence of 5_000, now = 5_001 counts and now = 5_000 does not.
                    stopFenceNs?.let { if (now > it) { afterStop = true; validAfterStop++ } }
                }
                write(sid, "valid_frame", mapOf(
                    "executionId" to event.executionId, "frameElapsedMs" to event.frameElapsedMs,
                    "cameraBootId" to event.cameraBootId, "afterStop" to afterStop,
                ), now)
                // The error is recorded after the line has been queued.
                if (afterStop) recordError("$sid: ValidFrame after stop (execution ${event.executionId})")
            }
            is RecorderEvent.Stopped -> write(sid, "recorder_event_stopped",
                mapOf("executionId" to event.executionId), now)
            is RecorderEvent.Failed -> {
                write(sid, "recorder_event_failed", mapOf(
                    "executionId" to event.executionId, "reason" to event.reason), now)
                recordError("execution ${event.executionId} failed: ${event.reason}")
            }
        }
    }

    // ---- driver-call mirror ------------------------------------------------

    fun onDriverCall(call: String, executionId: Long?, returned: Boolean) = guarded {
        val now = elapsedNs()
        // Without an executionId this falls back to the most recently created stream, even if that
        // stream has finished.
        val sid = if (executionId != null) executions[executionId] else currentStreamId
        // The stop fence: sampled once, when a stop call returns.
        if (returned && sid != null && (call == "requestStop" || call == "emergencyStop")) {
            // The first stop call to return sets the fence, and later ones leave it unchanged.
            // Calls with returned false never set it.
            withStats(sid) { if (stopFenceNs == null) stopFenceNs = now }
        }
        write(sid, "driver_$call", mapOf("executionId" to executionId, "returned" to returned), now)
    }

    // ---- harness probe events ----------------------------------------------

    /** The current stream while it has no finished status; null otherwise. */
    val activeStreamId: String?
        get() = currentStreamId?.takeIf { id -> stats[id]?.let { synchronized(it) { it.status } } == null }

    /** Writes to the stream file (or the harness file when there is no stream). */
    fun harness(name: String, fields: Map<String, Any?> = emptyMap(), streamId: String? = activeStreamId) = guarded {
        // The stream line and its mirror each call elapsedNs, so their stamps can differ. With a
        // null streamId, only the harness line is written.
        write(streamId, name, fields, elapsedNs())
        // Same event, mirrored onto the harness file, tagged with its streamId.
        if (streamId != null) write(null, name, fields + mapOf("streamId" to streamId), elapsedNs())
    }

    /** Keeps the most recent [MAX_ERRORS] error messages. */
    fun recordError(message: String) = synchronized(errors) {
        // The oldest entry is dropped first: with MAX_ERRORS at 8, a ninth message pushes out the
        // first.
        errors.addLast(message)
        while (errors.size > MAX_ERRORS) errors.removeFirst()
    }

    // Copied under the lock so the caller gets a stable list.
    fun recentErrors(): List<String> = synchronized(errors) { errors.toList() }

    // A null or unknown stream id gives null; the copy is made while holding that stream's
    // monitor.
    fun snapshot(streamId: String?): StreamSnapshot? =
        streamId?.let(stats::get)?.let { synchronized(it) { it.snapshot() } }

    /** The stream that announced an executionId, if any. */
    fun streamForExecution(executionId: Long): String? = executions[executionId]

    // ---- lifecycle ---------------------------------------------------------

    /** Waits for the writer to drain the queue and flush every open file.
     *  Returns false on timeout. */
    fun flush(timeoutMs: Long = 5_000): Boolean {
        // After close, this returns true without waiting.
        if (closed) return true
        val latch = CountDownLatch(1)
        // The marker sits behind every line already queued, so once the latch is released those
        // lines have been written and flushed.
        queue.put(Flush(latch))
        // On timeout this returns false and the marker stays queued; the writer still processes it
        // later.
        return latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    // Flushes with the default timeout, then sets closed so later writes are dropped. Interrupting
    // the writer makes it drain whatever is left and close its files.
    override fun close() {
        flush()
        closed = true
        writerThread.interrupt()
    }

    // ---- internals ---------------------------------------------------------

    private inline fun guarded(block: () -> Unit) {
        // Logging faults are swallowed.
        try { block() } catch (_: Throwable) { }
    }

    // Creates Stats on first use, so any named event makes an entry, even for a stream with no
    // stream_created. The block runs under the Stats monitor, and the returned Stats is used
    // outside it.
    private inline fun withStats(streamId: String, block: Stats.() -> Unit): Stats =
        (stats.getOrPut(streamId) { Stats(streamId) }).also { synchronized(it) { it.block() } }

    // Runs on the caller's thread, so formatting happens there and the writer thread only writes
    // to files.
    private fun write(streamId: String?, name: String, fields: Map<String, Any?>, stamp: Long) {
        if (closed) return
        val record = LinkedHashMap<String, Any?>(fields.size + 3)
        record["event"] = name
        record["elapsedNs"] = stamp
        record["wallMs"] = wallMs()
        // Fields named event, elapsedNs or wallMs are skipped, so callers cannot replace the
        // header keys.
        fields.forEach { (k, v) -> if (!record.containsKey(k)) record[k] = v }
        queue.put(Line(streamId, ProofJson.line(record)))
    }

    private fun drain() {
        val writers = HashMap<String, BufferedWriter>()
        try {
            while (true) {
                // When the queue has been idle for 200 ms, all writers are flushed so the files
                // stay close to current.
                val item = queue.poll(200, TimeUnit.MILLISECONDS)
                if (item == null) {
                    flushAll(writers)
                    continue
                }
                when (item) {
                    is Line -> runCatching {
                        // Each file is opened lazily, on its first line.
                        val writer = writerFor(writers, item.streamId)
                        writer.write(item.text)
                        writer.write("\n")
                    }.onFailure { writeFailures++ }
                    is Flush -> {
                        // Writers are flushed before countDown so the flush waiter returns only
                        // after the data has left the buffers.
                        flushAll(writers)
                        item.latch.countDown()
                    }
                }
            }
        } catch (_: InterruptedException) {
            // Drain whatever is already queued, then release any flush waiter.
            while (true) {
                // Non-blocking poll: the loop stops as soon as the queue is empty.
                val item = queue.poll() ?: break
                if (item is Line) runCatching {
                    val writer = writerFor(writers, item.streamId)
                    writer.write(item.text)
                    writer.write("\n")
                }
                // Releases any thread blocked in flush.
                if (item is Flush) item.latch.countDown()
            }
        } finally {
            // Whatever way the loop ends, every open writer is flushed and closed.
            writers.values.forEach { runCatching { it.flush(); it.close() } }
        }
    }

    private fun writerFor(writers: HashMap<String, BufferedWriter>, streamId: String?): BufferedWriter {
        // Null maps to the key "", which holds the harness writer.
        val key = streamId ?: ""
        return writers.getOrPut(key) {
            val file = if (streamId == null) File(root, HARNESS_FILE) else eventsFile(root, streamId)
            // Creates the stream's folder. If that fails, the stream open below throws and the
            // runCatching in drain catches it.
            file.parentFile?.mkdirs()
            // Opened in append mode, so an existing log is continued rather than replaced; the
            // buffer is 64 KiB.
            BufferedWriter(OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8), 64 * 1024)
        }
    }

    private fun flushAll(writers: HashMap<String, BufferedWriter>) {
        writers.values.forEach {
            // Each writer that fails to flush adds one to writeFailures.
            runCatching { it.flush() }.onFailure { writeFailures++ }
        }
    }

    companion object {
        /** A video PTS jump beyond this between consecutive samples is
         *  logged as a frame_gap event. */
        const val GAP_EVENT_US = 100_000L

        /**
         * Lives directly under root and holds every line whose stream id is null.
         */
        const val HARNESS_FILE = "harness.jsonl"
        const val EVENTS_FILE = "events.jsonl"

        private const val MAX_ERRORS = 8

        /**
         * Public so callers can find a stream's file without the log:
         * root/<streamId>/events.jsonl.
         */
        fun eventsFile(root: File, streamId: String): File =
            File(File(root, streamId), EVENTS_FILE)
    }
}
