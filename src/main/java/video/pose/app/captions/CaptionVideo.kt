package video.pose.app.captions

/**
 * The video the player is showing, as one of three identities.
 */
sealed interface CaptionVideo {

    /** A run's video, identified by all four ids. */
    data class Run(
        val cameraId: String,
        val riderId: String,
        val sessionId: String,
        val runId: String,
    ) : CaptionVideo

    /** A call recording, identified by its spanId. */
    data class Call(val spanId: String) : CaptionVideo

    /** A demo clip, identified by its demoId. */
    data class Demo(val demoId: String) : CaptionVideo
}
