package video.pose.app.media

import android.media.AudioDeviceInfo
import android.media.AudioTimestamp

/**
 * A [PcmInput] that keeps preferring the current device reported by [mics], following its
 * route changes until stopped or released.
 */
class FollowingMicInput(private val input: PcmInput, private val mics: ExternalMics) : PcmInput {
    private val routeLock = Any()
    private var preferredId: Int? = null
    private var watch: AutoCloseable?
    private var closed = false

    init {
        // Start watching route changes, then apply the current route once.
        watch = runCatching { mics.watch(::refresh) }.getOrNull()
        refresh()
    }

    private fun refresh() {
        synchronized(routeLock) {
            // Route callbacks that arrive after stop or release change nothing.
            if (closed) return
            val current = runCatching { mics.current() }.getOrNull()
            // Also returns when both are null, that is, no current device and nothing preferred.
            if (current?.id == preferredId) return
            // The id is recorded only when preferDevice returns true, so a rejected or throwing
            // call is retried on the next refresh.
            if (runCatching { input.preferDevice(current) }.getOrDefault(false)) preferredId = current?.id
        }
    }

    private fun closeWatch() {
        val old: AutoCloseable?
        synchronized(routeLock) {
            closed = true
            old = watch
            watch = null
        }
        // A failure while unregistering the watch is ignored.
        runCatching { old?.let(AutoCloseable::close) }
    }

    override val recordingState: Int get() = input.recordingState
    override fun getTimestamp(timestamp: AudioTimestamp, timebase: Int): Int =
        input.getTimestamp(timestamp, timebase)
    /**
     * Direct calls do not update preferredId. The next route change can override them.
     */
    override fun preferDevice(device: AudioDeviceInfo?): Boolean = input.preferDevice(device)
    override fun read(bytes: ByteArray, offset: Int, size: Int, mode: Int): Int =
        input.read(bytes, offset, size, mode)
    override fun startRecording() = input.startRecording()
    /**
     * startRecording never re-registers the watch, so a stopped input no longer follows routes.
     */
    override fun stop() {
        closeWatch()
        input.stop()
    }
    override fun release() {
        closeWatch()
        input.release()
    }
}
