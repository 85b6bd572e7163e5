package video.pose.app.exit

/** Decision inputs for leaving the app. */
data class ExitFacts(
    val recording: Boolean = false,
    val listenOn: Boolean = false,
    val availabilityOn: Boolean = false,
)
