/*
 * Declares the callbacks the frame tools use to leave for the editor, zoom or a frame screen, or
 * to commit a frame. Only the editor, zoom and write calls must be implemented.
 */
package video.pose.app.ui.album

import video.pose.app.album.ClipFrame
import video.pose.app.ui.album.player.FrameToolScreen

/** The frame tools' way out: open the editor, the zoom path or a frame screen, and write
 *  a resolved frame back. */
internal interface PhoneFrameSink {
    fun openEditor(focus: TrimFocus)
    fun openZoom()
    /**
     * The default body does nothing, so a sink that doesn't override it drops the request.
     */
    fun openFrameScreen(screen: FrameToolScreen) {}
    /** Whether the frame tools have their own screens; off unless the sink says so. */
    val toolScreens: Boolean get() = false
    /** Writes one resolved frame. */
    fun writeFrame(frame: ClipFrame?)
}
