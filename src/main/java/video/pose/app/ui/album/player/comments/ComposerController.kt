package video.pose.app.ui.album.player.comments

/**
 * Eight seconds before a pending draw seek is reported as timed out.
 */
const val DRAW_SEEK_TIMEOUT_MS = 8_000L

private const val QUEUED_ROW_WAIT_MS = 3_000L
