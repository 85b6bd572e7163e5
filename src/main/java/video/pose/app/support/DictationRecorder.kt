package video.pose.app.support

/**
 * Records one clip for [DictationController].
 */
interface DictationRecorder {
    /**
     * Open the microphone. [onDone] fires when the clip is ready, with null when
     * nothing could be captured. Returns false when the microphone could not be
     * opened; [onDone] is then never called.
     */
    fun start(onDone: (DictationClip?) -> Unit): Boolean

    /** Seal the open clip and hand it to the [start] callback. */
    fun stop()

    /** Stop and throw the clip away. */
    fun cancel()
}
