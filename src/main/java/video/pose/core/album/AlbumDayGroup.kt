package video.pose.core.album

/**
 * One day section of a list.
 */
public data class AlbumDayGroup<T : AlbumListItem>(
    public val label: AlbumDayLabel,
    public val items: List<T>,
)
