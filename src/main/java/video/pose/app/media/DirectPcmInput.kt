/*
 * Adapts a platform AudioRecord to PcmInput with no added state, buffering or checks, so behaviour
 * and errors come straight from the wrapped record.
 */
package video.pose.app.media

import android.media.AudioDeviceInfo
import android.media.AudioRecord
import android.media.AudioTimestamp

/**
 * Pass-through wrapper: every call delegates to the [AudioRecord] instance.
 */
class DirectPcmInput(private val record: AudioRecord) : PcmInput {
    override val recordingState: Int get() = record.recordingState

    override fun startRecording() = record.startRecording()

    /**
     * The count or error code from AudioRecord.read is returned unchanged.
     */
    override fun read(bytes: ByteArray, offset: Int, size: Int, mode: Int) =
        record.read(bytes, offset, size, mode)

    override fun release() = record.release()

    override fun getTimestamp(timestamp: AudioTimestamp, timebase: Int) =
        record.getTimestamp(timestamp, timebase)

    /**
     * A null device is forwarded as-is to setPreferredDevice.
     */
    override fun preferDevice(device: AudioDeviceInfo?) = record.setPreferredDevice(device)

    override fun stop() = record.stop()
}
