package video.pose.app.media

import android.media.AudioDeviceInfo
import android.media.AudioTimestamp

/** Source of PCM audio with an AudioRecord-like surface. */
interface PcmInput {
    @Throws(InterruptedException::class)
    fun read(bytes: ByteArray, offset: Int, size: Int, mode: Int): Int

    /**
     * Returns an AudioRecord status code; an input with no position reports an error.
     */
    fun getTimestamp(timestamp: AudioTimestamp, timebase: Int): Int

    /** Best-effort routing hint; by default it is ignored and false is returned. */
    fun preferDevice(device: AudioDeviceInfo?): Boolean = false

    @Throws(InterruptedException::class)
    fun startRecording()
    fun stop()
    @Throws(InterruptedException::class)
    fun release()

    /**
     * Uses AudioRecord RECORDSTATE values, such as 3 for recording and 1 for stopped.
     */
    val recordingState: Int
}
