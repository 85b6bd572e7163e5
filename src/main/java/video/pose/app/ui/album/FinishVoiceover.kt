package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import video.pose.app.album.RunVoiceovers
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.album.player.comments.ComposerController

/**
 * Hand a finished take to the composer, with its media timeline when it can be loaded.
 *
 * A take that was abandoned meanwhile is consumed from [AbandonedTakeFinalizers] and not
 * handed to the composer. */
internal suspend fun finishVoiceover(
    finalizers: AbandonedTakeFinalizers,
    finished: VoiceoverSession.Recording,
    voiceovers: RunVoiceovers,
    composerController: MutableState<ComposerController?>,
) {
    // A failed media load becomes null, so the take still reaches the composer, only without a
    // timeline.
    val media = runCatching { voiceovers.media(finished.key) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
    // Skip takes that were abandoned while the media was loading.
    if (finalizers.consume(finished.key.id)) return

    // With no composer set, the finished take is not handed on.
    composerController.value?.takeFinished(media?.timeline?.durationMs, media?.timeline, finished.faceUsed)
}
