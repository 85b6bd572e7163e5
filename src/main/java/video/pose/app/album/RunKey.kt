package video.pose.app.album

/**
 * What a mark is ON: a rider's clip.
 */
data class RunKey(val riderId: String, val clip: ClipKey)
