package video.pose.app.album

/** A scene's mode, item bindings and focus. */
data class SceneBinding(
    val mode: SceneMode,
    val items: List<ItemBinding>,
    val focus: Int,
)
