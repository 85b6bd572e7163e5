package video.pose.app.album

/** Lifecycle changes and the cursor that follows them. */
data class LifecycleChanges(
    val items: List<LifecycleChange>,
    val cursor: String?,
)
