package video.pose.app.ui.album.player

import video.pose.app.album.ClipFrame

/** What [FrameStore.mutate]'s op returns: the frame to write. */
internal data class FrameWrite(val value: ClipFrame?)
