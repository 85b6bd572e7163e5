package video.pose.app.ui.album.player

/**
 * Which compare pane the shared panels drive, and which panes step together. Unlocked, only the
 * [active] pane steps; locked, every one of the [paneCount] panes steps and changes speed as a group.
 */
internal data class CompareActive(
    val active: Int,
    val paneCount: Int,
    val locked: Boolean,
) {
    /** Panes that step together: every pane when locked, else only the active one. */
    val stepPanes: List<Int>
        get() = if (locked) (0 until paneCount).toList() else listOf(active)

    /** Panes whose clip speed moves when the group rate changes. */
    val speedPanes: List<Int>
        get() = stepPanes

    /** Pane whose speed the single chip shows. */
    val speedChipPane: Int
        get() = active

    /** Whether [index] is the active pane. */
    fun isActive(index: Int): Boolean = index == active

    /** Pane the shared rail acts on. */
    val railPane: Int
        get() = active

    /** Pane the Tools sheet acts on. */
    val toolsPane: Int
        get() = active

    /** Pane the comment rail is scoped to. */
    val commentPane: Int
        get() = active
}
