package video.pose.app.ui.album.player

import video.pose.app.album.ClipFrame
import video.pose.app.album.TrimKey

/** 待放大的帧及其所属片段. */
class PendingZoom(val key: TrimKey, val frame: ClipFrame?)
