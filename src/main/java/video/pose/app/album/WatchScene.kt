package video.pose.app.album

/**
 * What a presenter shows in a watch session: one item ([SceneMode.SINGLE]) or two to four aligned
 * items ([SceneMode.COMPARE]), the [focus]ed item, the shared position and the picture.
 */
data class WatchScene(
    val mode: SceneMode,
    val items: List<SceneItem>,
    val focus: Int,
    val positionUs: Long,
    val view: WatchPicture,
) {
    /** The limits a reader checks: item count for the mode, focus, positions, refs and picture. */
    val valid: Boolean
        get() = (if (mode == SceneMode.SINGLE) items.size == 1 else items.size in 2..4) &&
            focus in items.indices && positionUs >= 0 && view.valid &&
            items.all { it.ref.valid && it.offsetUs >= 0 }

    /** The scene's identity apart from play state and picture: mode, items on their streams, focus. */
    fun binding(): SceneBinding =
        SceneBinding(mode, items.map { ItemBinding(it.ref, it.state.cameraId, it.state.streamId, it.offsetUs) }, focus)
}
