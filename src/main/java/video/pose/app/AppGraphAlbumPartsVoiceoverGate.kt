/*
 * Provides a suspending function that resolves the ThreadCreateGate for a voiceover row by asking
 * the RoomVideoComments held in a shared ref.
 */
package video.pose.app

import kotlin.jvm.internal.Ref
import video.pose.app.album.RunVoiceoverRow
import video.pose.app.album.ThreadCreateGate
import video.pose.app.album.threads.RoomVideoComments

private class AppGraphAlbumPartsVoiceoverGate(
    private val videoComments: Ref.ObjectRef<RoomVideoComments>,
) : suspend (RunVoiceoverRow) -> ThreadCreateGate {
    override suspend fun invoke(row: RunVoiceoverRow): ThreadCreateGate =
        (videoComments.element
            ?: throw UninitializedPropertyAccessException("lateinit property videoComments has not been initialized"))
            .voiceoverGate(row)
}
