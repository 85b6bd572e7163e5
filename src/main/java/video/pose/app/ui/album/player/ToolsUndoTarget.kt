package video.pose.app.ui.album.player

/**
 * What an undo from the Tools sheet acts on.
 */
enum class ToolsUndoTarget { DRAWING, FRAME, NONE }
