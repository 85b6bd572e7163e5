package video.pose.core.album

/**
 * One rider run grouped from camera-local outcomes.
 */
data class RiderRunItem(
    val id: AlbumRunId,
    override val date: AlbumDisplayDate,
    /** Contributions returned on this page. */
    val contributions: List<RiderRunContribution>,
    val source: AlbumRunSource,
    /** Declared camera count; defaults to the number of returned contributions. */
    val cameraCount: Int = contributions.size,
) : AlbumListItem {
    override val key: AlbumItemKey get() = AlbumItemKey.Run(id)
    /**
     * Keeps first-seen order and collapses repeated camera ids into one entry.
     */
    override val cameraIds: Set<String> get() = contributions.mapTo(linkedSetOf()) { it.cameraId }
    /**
     * A declared count below the number of returned contributions gives 0, never negative; e.g.
     * cameraCount 3 with 2 contributions gives 1.
     */
    val camerasOmitted: Int get() = (cameraCount - contributions.size).coerceAtLeast(0)
    override val camerasComplete: Boolean get() = camerasOmitted == 0
    /**
     * Any omitted camera makes the run unresolved, and so not hideable.
     */
    override val unresolved: Boolean get() = contributions.any { it.state.unresolved } || !camerasComplete
    override val hideAllowed: Boolean get() = !unresolved
    /**
     * The emptiness check matters because all() on an empty list is true.
     */
    val confirmedNoVideo: Boolean get() = camerasComplete &&
        contributions.isNotEmpty() &&
        !unresolved &&
        contributions.all { it.state.confirmedNoVideo }
    /** The single contribution; absent when there are several or any camera is omitted. */
    val onlyContribution: RiderRunContribution?
        get() = contributions.singleOrNull().takeIf { camerasComplete }

    /**
     * With repeated camera ids, the first match wins.
     */
    fun contribution(cameraId: String): RiderRunContribution? =
        contributions.firstOrNull { it.cameraId == cameraId }
}
