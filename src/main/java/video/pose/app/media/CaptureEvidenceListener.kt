package video.pose.app.media

/** The frame-timing moments the capture owner observes. */
interface CaptureEvidenceListener {
    /** The session lost its camera clock; `reason` says why. */
    fun onSessionLost(reason: String)

    /** A frame started, tagged with `tag`, at `timestampNs`. */
    fun onFrameStarted(
        tag: Any?,
        frameNumber: Long,
        timestampNs: Long,
    )

    /** Readout of `frameNumber` started at `timestampNs`. */
    fun onReadoutStarted(
        frameNumber: Long,
        timestampNs: Long,
    )

    /** The frame completed, with its sensor timestamp if one is known. */
    fun onFrameCompleted(
        frameNumber: Long,
        sensorTimestampNs: Long?,
    )

    /**
     * The default does nothing, so implementations may ignore drop reports; onFrameDropped is
     * still required for each frame that never becomes a sample.
     */
    fun onFrameDropReport(drop: FrameDrop) = Unit

    /** The frame never becomes a sample. */
    fun onFrameDropped(frameNumber: Long)

    /** The stream stopped; `sessionGeneration` is the capture session that just ended. */
    fun onFramesEnded(sessionGeneration: Long)

    /** Wires the listener to the just-configured capture session. The returned function is
     *  the revoke to run at teardown. */
    fun onSessionConfigured(session: SensorClockSession): () -> Any
}
