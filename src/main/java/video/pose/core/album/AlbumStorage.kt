package video.pose.core.album

/**
 * Whether the album's store has loaded and kept its writes this launch.
 */
data class AlbumStorage(
    /** A write of this launch failed. */
    val failed: Boolean = false,
    /**
     * The first read of this launch has come back.
     */
    val loaded: Boolean = true,
    /**
     * The cameras whose fences this launch were not stored.
     */
    val fencesNotStored: Set<String> = emptySet(),
) {
    /** True once the first read has come back, no write has failed and every
     *  fence this launch was stored. */
    val durable: Boolean get() = !failed && loaded && fencesNotStored.isEmpty()
}
