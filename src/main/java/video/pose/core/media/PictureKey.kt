package video.pose.core.media

/**
 * The address of a single picture: a camera, in either role. Sound is a track, not a
 * picture, and is rejected here.
 *
 * [source] is null when the picture has no per-source distinction to carry.
 */
data class PictureKey(
    val cameraId: String,
    val source: ReplaySource? = null,
) {
    /**
     * Only AUDIO is refused here; a null source and every other source pass, so the key may omit
     * the source.
     */
    init {
        require(source != ReplaySource.AUDIO) { "sound is not a picture" }
    }

    /**
     * Flat string form: the camera id, followed by `#` and the source's wire name when
     * a source is set.
     */
    val key: String get() = if (source == null) cameraId else "$cameraId#${source.wire}"
}
