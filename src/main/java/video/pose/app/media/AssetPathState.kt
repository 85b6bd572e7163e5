package video.pose.app.media

/** Relative path → state. */
internal data class AssetPathState(val relativePath: String, val state: String)
