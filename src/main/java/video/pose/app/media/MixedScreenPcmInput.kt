/*
 * Combines a playback PCM stream and a microphone PCM stream into one 48 kHz 16-bit mono input.
 * Each source has its own Reader thread that fills a bounded queue with timestamped chunks of up
 * to 20 ms. read() takes one playback chunk at a time, collects the microphone chunks that overlap
 * its time span, mixes them, and then hands out the result in pieces. The mixing state is kept in
 * plain fields, so reads come from one thread. Stop flags are atomic, and END sentinels wake any
 * blocked queue wait. Call startRecording() once, then read, then release().
 */
package video.pose.app.media

import android.media.AudioDeviceInfo
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.os.SystemClock
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Mixes the freshest microphone PCM into each matching playback-clock window. */
internal class MixedScreenPcmInput(
    playback: PcmInput,
    microphone: PcmInput,
    private val micWaitMs: Long = MIC_WAIT_MS,
) : PcmInput {

    private val playbackReader = Reader(playback, "pose-screen-playback-pcm", dropOldest = false)
    private val microphoneReader = Reader(microphone, "pose-screen-microphone-pcm", dropOldest = true)
    private val stopped = AtomicBoolean(false)
    /**
     * Microphone chunks carried across windows, trimmed to those ending after the current playback
     * window starts.
     */
    private val mic = ArrayList<TimedScreenPcm>()
    private var current: TimedScreenPcm? = null
    private var offset = 0
    private var framesRead = 0L
    private var readEndNs = 0L
    /**
     * Set when the last microphone poll timed out. The next poll then does not wait until a chunk
     * arrives again, so a stalled microphone does not add micWaitMs of delay to every window.
     */
    private var micLate = false
    private var started = false

    override val recordingState: Int
        get() = if (started && !stopped.get()) {
            AudioRecord.RECORDSTATE_RECORDING
        } else {
            AudioRecord.RECORDSTATE_STOPPED
        }

    override fun startRecording() {
        // A second start, or a start after stop, throws IllegalStateException.
        check(!started && !stopped.get())
        try {
            playbackReader.start()
            microphoneReader.start()
            started = true
        } catch (t: Throwable) {
            stop()
            throw t
        }
    }

    override fun read(bytes: ByteArray, start: Int, bytesToRead: Int, readMode: Int): Int {
        if (stopped.get()) return 0
        if (current == null) {
            val window = playbackReader.take()
            if (window === END || stopped.get()) return 0
            mic.removeAll { it.endNs <= window.startNs }
            // Keeps pulling microphone chunks until the newest one reaches the playback window's
            // end, or until the poll times out, returns END, or the input stops.
            while (mic.lastOrNull()?.endNs.let { it == null || it < window.endNs } && !stopped.get()) {
                val frame = microphoneReader.poll(if (micLate) 0L else micWaitMs)
                if (frame == null) {
                    micLate = true
                    break
                }
                micLate = false
                if (frame === END) break
                // Chunks that end before this window starts are dropped at once.
                if (frame.endNs > window.startNs) mic += frame
            }
            current = TimedScreenPcm(
                startNs = window.startNs,
                pcm = ScreenPcmMix.mix(window, mic),
            )
            offset = 0
        }
        val pending = checkNotNull(current)
        // Clamped to what is left of the mixed window and rounded down to an even byte count, so
        // no sample is split. For example, asking for 1001 bytes with 1920 left copies 1000.
        val count = minOf(bytesToRead, pending.pcm.size - offset) and 1.inv()
        System.arraycopy(pending.pcm, offset, bytes, start, count)
        offset += count
        // 16-bit mono PCM at 48 kHz: 2 bytes per frame
        framesRead += (count / 2).toLong()
        // Time of the last byte handed out. An offset of 960 bytes is 480 frames, and 480 * 1e9 /
        // 48000 gives 10 ms after the window start.
        readEndNs = pending.startNs +
            (offset / 2).toLong() * 1_000_000_000L / 48000
        // Clearing current makes the next read fetch a new playback window.
        if (offset == pending.pcm.size) current = null
        return count
    }

    override fun getTimestamp(timestamp: AudioTimestamp, timebase: Int): Int {
        // Before any audio has been read, or for a timebase other than boot time, no timestamp is
        // offered.
        if (readEndNs == 0L || timebase != AudioTimestamp.TIMEBASE_BOOTTIME) {
            return AudioRecord.ERROR_INVALID_OPERATION
        }
        timestamp.framePosition = framesRead
        timestamp.nanoTime = readEndNs
        return 0
    }

    override fun stop() {
        stopped.set(true)
        playbackReader.stop()
        microphoneReader.stop()
    }

    override fun release() {
        stop()
        playbackReader.release()
        microphoneReader.release()
    }

    /**
     * Pumps one PcmInput on a named thread into a 25-chunk queue. With dropOldest set, the oldest
     * chunk is evicted when the queue is full, so only stale microphone audio is lost. Otherwise
     * put() blocks the thread, which paces playback capture to the mixer.
     */
    private class Reader(
        val input: PcmInput,
        val name: String,
        val dropOldest: Boolean,
    ) {
        val queue = ArrayBlockingQueue<TimedScreenPcm>(25)
        val stopping = AtomicBoolean(false)
        @Volatile var failure: Throwable? = null
        private var worker: Thread? = null

        fun start() {
            input.startRecording()
            worker = Thread({
                // 1920 bytes is 960 frames, which is 20 ms at 48 kHz, so a full queue holds at
                // most about 500 ms.
                val bytes = ByteArray(1920)
                var timing: AudioClock? = null
                val timestamp = AudioTimestamp()
                var framesRead = 0L
                try {
                    while (!stopping.get()) {
                        val read = input.read(bytes, 0, bytes.size, AudioRecord.READ_BLOCKING)
                        if (stopping.get()) break
                        check(read > 0 && read % 2 == 0) { "$name read $read" }
                        // The clock is fixed at the first successful read. It uses the input's
                        // boot-time timestamp when available, and otherwise the elapsed-realtime
                        // moment this first read returned.
                        if (timing == null) {
                            timing = if (input.getTimestamp(
                                    timestamp,
                                    AudioTimestamp.TIMEBASE_BOOTTIME,
                                ) == 0
                            ) {
                                AudioClock.fromBootTimestamp(
                                    nanoTime = timestamp.nanoTime,
                                    framePosition = timestamp.framePosition,
                                    sampleRate = 48000,
                                )
                            } else {
                                AudioClock.fromReadEnd(
                                    readEndElapsedNs = SystemClock.elapsedRealtimeNanos(),
                                    frames = (read / 2).toLong(),
                                    sampleRate = 48000,
                                )
                            }
                        }
                        // The chunk start comes from the clock at the running frame count, scaled
                        // by 1000 before being stored in startNs. The bytes are copied because the
                        // buffer is reused on the next read.
                        val window = TimedScreenPcm(
                            startNs = timing.ptsUsForFrame(framesRead) * 1_000L,
                            pcm = bytes.copyOf(read),
                        )
                        framesRead += (read / 2).toLong()
                        if (dropOldest) {
                            while (!queue.offer(window)) queue.poll()
                        } else {
                            queue.put(window)
                        }
                    }
                } catch (t: Throwable) {
                    // Errors raised after stop() began are not recorded. END is always offered, so
                    // a blocked take() can return.
                    if (!stopping.get()) failure = t
                } finally {
                    queue.offer(END)
                }
            }, name).also(Thread::start)
        }

        fun take(): TimedScreenPcm {
            if (stopping.get()) return END
            // A worker failure reaches the playback path as an exception, while poll() reports it
            // as null, which read() treats like a late microphone.
            failure?.let { throw it }
            return queue.take()
        }

        fun poll(waitMs: Long): TimedScreenPcm? {
            if (stopping.get()) return END
            if (failure != null) return null
            return if (waitMs <= 0L) queue.poll() else {
                queue.poll(waitMs, TimeUnit.MILLISECONDS)
            }
        }

        fun stop() {
            stopping.set(true)
            runCatching(input::stop)
            // Clearing first makes room for END, so a consumer blocked in take() wakes up.
            queue.clear()
            queue.offer(END)
        }

        fun release() {
            stop()
            // Waits at most 500 ms for the worker before releasing the input.
            worker?.join(500L)
            input.release()
        }
    }

    companion object {
        const val MIC_WAIT_MS = 120L
        /**
         * Sentinel compared by identity, so its empty pcm is never mixed.
         */
        private val END = TimedScreenPcm(startNs = 0L, pcm = ByteArray(0))
    }
}
