/*
 * Declares four fixed constants whose ordinals follow declaration order, HIDE being 0 and
 * IMPORTING 3.
 */
package video.pose.app.ui.album

enum class ClipHideAction { HIDE, UNHIDE, RECORDING, IMPORTING }
