package video.pose.app.ui.album

/**
 * A row of the player's overflow menu.
 */
enum class PlayerMenuRow { CAPTIONS, DOCUMENT, CROP, LOOP, FLIP, SHARE, TARGET, COPY_TO_DEMOS, EXPORT_MARKS, DELETE }
