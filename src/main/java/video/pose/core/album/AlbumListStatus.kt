package video.pose.core.album

/** What the list settled with besides its items. */
public enum class AlbumListStatus {
    /**
     * Declaration order fixes each constant's ordinal and its compareTo result.
     */
    NONE,

    FRESH,

    REMEMBERED,

    INDEX_NOT_READY,

    REFRESH_INTERRUPTED,
}
