package video.pose.app.ui.album

import video.pose.app.album.ClipFrame
import video.pose.app.album.TrimKey
import video.pose.app.ui.album.player.ClipTrimsFrameStore
import video.pose.app.ui.album.player.FrameToolSave
import video.pose.app.ui.album.player.FrameUndo
import video.pose.app.ui.album.player.commitFrameScreen

/**
 * Commit the frame Tool's draft when the Tool is finished. */
internal suspend fun finishFrameTool(
    key: TrimKey,
    frame: ClipFrame,
    draft: FrameDraft,
    undo: FrameUndo,
    frameStore: ClipTrimsFrameStore,
    fallback: ClipFrame?,
): FrameToolSave = commitFrameScreen(
    key,
    frame,
    draft,
    undo,
    frameStore,
    fallback,
)
