package video.pose.app.chat

/**
 * The diagnostic getters default to null, so an implementation may report none of them.
 */
interface TalkTrack {
    fun preferSpeaker(speaker: Boolean)

    fun start()

    fun write(
        frame: ShortArray,
        samples: Int,
    )

    /** The default ignores [expectProgress] and writes the frame. */
    fun write(
        frame: ShortArray,
        samples: Int,
        expectProgress: Boolean,
    ) = write(frame, samples)

    /** Sets this track's own linear amplitude. */
    fun setGain(gain: Float)

    fun stop()

    /** Cumulative frames played by the output, or null if unavailable. */
    fun playedFrames(): Long? = null

    /** Device the output was routed to, or null if unavailable. */
    fun routedDescription(): String? = null

    /** Cumulative platform underruns across the output session, or null if unavailable. */
    fun underrunCount(): Long? = null

    /** Frees the track's native resources. */
    fun close()
}
