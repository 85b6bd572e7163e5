package video.pose.app.ui.home

/**
 * What a token's badge shows.
 */
enum class TokenBadge { RECORDING, PROBLEM, READY, UPLOAD_LATER }
