package video.pose.app.ui.album.player

/**
 * The share rows the compare overlay's panel shows, in the order they render.
 */
enum class CompareShareRow { SEND_TO_CHAT }
