package video.pose.app.ui.album.player.comments

/**
 * Reasons that currently hold the active-comment marker still:
 *  - [MENU] — a long-press menu is open.
 *  - [RECORDING_PLAYING] — audio playback is in flight.
 *  - [COMPOSER] — the reply composer is in use.
 */
enum class FollowBlocker { MENU, RECORDING_PLAYING, COMPOSER }
