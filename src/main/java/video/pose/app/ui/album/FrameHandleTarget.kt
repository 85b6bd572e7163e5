package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset

/** A part of the frame box and the point where it sits. */
data class FrameHandleTarget(val handle: FrameHandle, val point: Offset)
