package video.pose.app.ui.album

import video.pose.app.album.ClipFrame
import video.pose.app.album.VoiceoverEvent
import video.pose.app.album.WatchPicture

/** 聚焦一路的取帧：[remote] 非空用其 frame，否则用本地 [local]。 */
internal fun compareFocusedFrame(
    remote: WatchPicture?,
    local: ClipFrame?,
): ClipFrame? = if (remote != null) remote.frame else local

/** 用演出者 [picture] 的 scaleK/xK/yK 计算视口。 */
internal fun compareFocusedViewport(
    picture: WatchPicture,
    fitWidth: Float,
    fitHeight: Float,
    canvasWidth: Float,
    canvasHeight: Float,
): PlaybackViewport = viewportOf(
    VoiceoverEvent.View(0L, picture.scaleK, picture.xK, picture.yK),
    fitWidth, fitHeight, canvasWidth, canvasHeight,
)
