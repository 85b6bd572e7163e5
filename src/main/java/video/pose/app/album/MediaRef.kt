package video.pose.app.album

import video.pose.app.album.demos.DemoIds

/** Names a piece of media, either a run or a demo clip. */
sealed interface MediaRef {
    /** A run by its rider, session and run ids. */
    data class Run(val riderId: String, val sessionId: String, val runId: String) : MediaRef {
        override val valid: Boolean get() = watchIdName(riderId) && watchIdName(sessionId) && watchIdName(runId)
    }

    /** Demo media by its id. */
    data class Demo(val id: String) : MediaRef {
        override val valid: Boolean get() = DemoIds.demo(id)
    }

    /** Whether the ids have the shapes a shared scene carries. */
    val valid: Boolean
}
