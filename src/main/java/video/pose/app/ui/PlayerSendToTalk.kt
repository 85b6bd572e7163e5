package video.pose.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.album.Clip
import video.pose.app.chat.ChatEnvelope

/**
 * The player's Send to Chat: [clip]'s take by [camera] sent as a run card into the channel open in Talk
 * ([shareRun]); whether it went shows through [notice].
 */
internal fun sendRunToTalk(shareRun: PoseRootShareRun, scope: CoroutineScope, clip: Clip, camera: String, notice: (String) -> Unit) {
    val durationMs = clip.angles.firstOrNull { it.cameraId == camera }?.durationMs
    scope.launch {
        val sent = shareRun(ChatEnvelope.Run(clip.key.sessionId, clip.key.runId, camera, clip.title, durationMs), null)
        notice(if (sent) t("Sent", "已发送") else t("Could not send", "发送失败"))
    }
}
