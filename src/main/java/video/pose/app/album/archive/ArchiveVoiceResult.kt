/*
 * Outcome of loading an archived voice: a backlog voice with its signature state, a missing or
 * corrupt result with a reason, or stale.
 */
package video.pose.app.album.archive

import video.pose.app.chat.TalkPlayer

sealed interface ArchiveVoiceResult {
    data class Ready(
        val voice: TalkPlayer.BacklogVoice,
        val signature: ArchiveVoiceSignature,
    ) : ArchiveVoiceResult
    data class Missing(val reason: String) : ArchiveVoiceResult
    data class Corrupt(val reason: String) : ArchiveVoiceResult
    data object Stale : ArchiveVoiceResult
}
