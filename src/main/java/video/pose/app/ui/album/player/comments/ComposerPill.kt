package video.pose.app.ui.album.player.comments

/**
 * Declaration order sets the ordinals: MARK is 0 and SEND is 1.
 */
enum class ComposerPill { MARK, SEND }
