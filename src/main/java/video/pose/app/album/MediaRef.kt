package video.pose.app.album

/** Names a piece of media, either a run or a demo clip. */
sealed interface MediaRef {
    /** A run by its rider, session and run ids. */
    data class Run(val riderId: String, val sessionId: String, val runId: String) : MediaRef

    /** Demo media by its id. */
    data class Demo(val id: String) : MediaRef
}
