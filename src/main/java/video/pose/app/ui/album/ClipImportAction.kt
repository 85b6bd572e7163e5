/*
 * Declares five fixed constants whose ordinals run from CANCEL at 0 to START_NOW at 4.
 */
package video.pose.app.ui.album

enum class ClipImportAction { CANCEL, RESUME, RETRY, DELETE, START_NOW }
