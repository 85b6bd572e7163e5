package video.pose.app.ui.home

/** Why this phone's camera stays off in the background although it is turned on. */
enum class CameraBlocked {
    /** The camera's last state was not confirmed safe, so it waits for a retry. */
    SAFETY_STATE,
}
