package video.pose.core.camera

import video.pose.core.model.Capture

/**
 * Drives one recording. The caller calls [start], gets [Events.onStarted]
 * once the file is being written, and stops later with [Handle.stop].
 */
interface Recorder {

    /**
     * Recorder has no stop of its own; keep the returned Handle to end this recording.
     */
    suspend fun start(capture: Capture, outputPath: String, events: Events): Handle

    interface Handle {
        suspend fun stop()
    }

    /**
     * These callbacks are not suspend functions, so they cannot call suspending code directly.
     */
    interface Events {
        /** The file is being written; [actualStartLocal] is when recording actually began. */
        fun onStarted(actualStartLocal: Long)

        fun onStopped(path: String, byteSize: Long, endLocal: Long)

        /**
         * The recording failed.
         *
         * [partialPath] is where the recorder was writing; the file may not
         * exist at all.
         */
        fun onFailed(reason: String, partialPath: String)
    }
}
