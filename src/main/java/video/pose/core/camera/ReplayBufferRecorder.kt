package video.pose.core.camera

import video.pose.core.protocol.RecordingPreset

/**
 * A rolling replay buffer that can cut recent seconds out into a file.
 */
interface ReplayBufferRecorder {

    /**
     * Readable without suspending, so callers can check state before calling start, stop or cut.
     */
    val isRunning: Boolean

    /** How many seconds the buffer actually holds. */
    fun horizonSeconds(): Int

    /** Start encoding. */
    suspend fun start(preset: RecordingPreset)

    suspend fun stop()

    /**
     * Cut [seconds] ending at [endLocal] into [outputPath] and close it.
     */
    suspend fun cut(endLocal: Long, seconds: Int, outputPath: String): ReplayCut?

    /**
     * The oldest instant the buffer can still produce, or null when it holds
     * nothing.
     */
    fun earliestLocalTime(): Long?
}
