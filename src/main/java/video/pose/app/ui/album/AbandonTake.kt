/*
 * Builds the voiceover key from the rider mark, the clip's session and run ids, and the take ref,
 * then discards that voiceover if it is unsent.
 */
package video.pose.app.ui.album

import video.pose.app.album.ClipKey
import video.pose.app.album.RunVoiceovers
import video.pose.app.album.VoiceoverKey

/**
 * Discard an abandoned take's unsent threaded voiceover. */
internal suspend fun abandonTake(voiceovers: RunVoiceovers, markRider: String, key: ClipKey, ref: String) {
    val vo = VoiceoverKey(markRider, key.sessionId, key.runId, ref)
    voiceovers.discardUnsentThreaded(vo)
}
