package video.pose.app.ui.album.player

/**
 * Ordinals follow declaration order, so reordering changes ordinal and compareTo.
 */
internal enum class LandBarMode { FULL, OVERFLOW, STACKED }
