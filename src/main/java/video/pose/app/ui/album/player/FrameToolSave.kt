/*
 * Outcome of one frame tool commit; FrameSaveFence passes null instead on timeout or failure.
 */
package video.pose.app.ui.album.player

internal enum class FrameToolSave {
    UNCHANGED,
    SAVED,
    SAVED_UNTRACKED,
    NOT_WRITTEN,
}
