package video.pose.core.album

/**
 * A list entry the hidden set may affect.
 */
interface AlbumListItem {
    /**
     * AlbumHidden matches on this key; hiding applies only when its owner equals the hidden set's
     * owner.
     */
    val key: AlbumItemKey
    val date: AlbumDisplayDate

    /** Whether this item could not be resolved. */
    val unresolved: Boolean

    /** Whether the item's camera set is complete; true unless overridden. */
    val camerasComplete: Boolean get() = true

    /** The cameras this item touches. */
    val cameraIds: Set<String>

    /** Whether this item may be moved to the hidden area. */
    val hideAllowed: Boolean
}
