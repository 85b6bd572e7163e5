package video.pose.app.media

/** Per-frame denoise control: decides for each frame whether it is processed. */
interface DenoiseGate {
    /** Call once per frame; the result tells the caller whether to process [frame]. */
    fun update(frame: FloatArray): Boolean

    /** Drop all state. */
    fun reset() {}
}
