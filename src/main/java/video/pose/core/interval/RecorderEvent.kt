package video.pose.core.interval

public sealed interface RecorderEvent { public val executionId: Long
    data class ValidFrame(
        override val executionId: Long,
        val cameraBootId: String,
        /** Captured frame timestamp. */
        val frameElapsedMs: Long,
        /** Id of the returned stream. */
        val streamId: String? = null,
        /** Elapsed time at which the stream was opened. */
        val streamOpenedElapsedMs: Long? = null,
        /** Recorder execution id; defaults to [executionId]. */
        val recorderExecutionId: Long = executionId
    ) : RecorderEvent {
        /**
         * Later of frame time and stream-open time, capped at now; without an open time the frame
         * time wins. E.g. frame 100, opened 150, now 120 gives 120.
         */
        fun bookkeepingElapsedMs(nowElapsedMs: Long) =
            maxOf(frameElapsedMs, streamOpenedElapsedMs ?: Long.MIN_VALUE).coerceAtMost(nowElapsedMs)
    }
    data class Failed(override val executionId: Long, val reason: String) : RecorderEvent
    data class Stopped(override val executionId: Long) : RecorderEvent
}
