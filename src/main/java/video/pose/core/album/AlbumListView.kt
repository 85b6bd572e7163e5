package video.pose.core.album

/**
 * The rendered list: day blocks plus the camera choices plus the hidden count.
 */
public data class AlbumListView<T : AlbumListItem>(
    val groups: List<AlbumDayGroup<T>>,
    val cameras: List<String>,
    val filter: AlbumCameraFilter,
    val hiddenCount: Int,
    val showingHidden: Boolean,
    /** The scope's unknown-camera members. */
    val cameraUnknown: List<T> = emptyList(),
    val more: Boolean = false,
    /** Whether more unknown-camera items exist. */
    val cameraUnknownMore: Boolean = false,
) {
    /** True when there is nothing to show, nothing hidden and nothing left to load. */
    public val nothingRecorded: Boolean
        get() = groups.isEmpty() && cameraUnknown.isEmpty() &&
            cameras.isEmpty() && hiddenCount == 0 && !showingHidden && !more && !cameraUnknownMore

    /** Every item in the day blocks, in block order. */
    public val matches: List<T>
        get() = groups.flatMap { it.items }

    /**
     * Unlike nothingRecorded, this ignores camera choices, hidden rows and further pages, so a
     * filter that admits nothing reads as empty while items exist.
     */
    public val isEmpty: Boolean
        get() = groups.isEmpty() && cameraUnknown.isEmpty()
}
