package video.pose.app.ui.album

import video.pose.app.album.ClipKey

/** 标注会话：片段、摄像机、目标帧与草稿 */
data class MarkSession(
    val key: ClipKey,
    val cameraId: String,
    val target: ReviewFrame,
    val draft: MarkDraft,
)
