package video.pose.core.album

/**
 * The album hub's two tabs.
 */
enum class AlbumTab { MY_RECORDINGS, RECORDED_HERE }
