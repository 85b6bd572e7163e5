package video.pose.app.ui.media

// Result-open actions for runs and demos.
internal class MediaSearchDoors(
    val openRun: (String?, String, String, SearchOpen?) -> Unit,
    val openDemo: (String, SearchOpen?) -> Unit,
)
