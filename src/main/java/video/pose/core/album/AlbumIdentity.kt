package video.pose.core.album

/**
 * Landing tab choice: the remembered tab is restored as-is; with no memory,
 * rider history picks MY_RECORDINGS, otherwise camera captures pick
 * RECORDED_HERE, and MY_RECORDINGS is the fallback.
 */
internal fun initialAlbumTab(
    remembered: AlbumTab?,
    riderHasHistory: Boolean,
    cameraHasCaptures: Boolean,
): AlbumTab = remembered ?: when {
    // Checked first, so rider history outranks camera captures when both are true.
    riderHasHistory -> AlbumTab.MY_RECORDINGS
    cameraHasCaptures -> AlbumTab.RECORDED_HERE
    else -> AlbumTab.MY_RECORDINGS
}
