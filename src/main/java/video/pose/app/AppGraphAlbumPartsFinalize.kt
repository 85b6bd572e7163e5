/*
 * Builds a suspending block that first tries voiceover recovery and then pokes the voiceover sync,
 * in that order, each time it runs.
 */
package video.pose.app

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import video.pose.app.album.RunVoiceoversSync
import video.pose.app.album.VoiceoverFinalizer

private class AppGraphAlbumPartsFinalize(
    private val voiceoverSync: Ref.ObjectRef<RunVoiceoversSync>,
    private val voiceoverFinalizer: VoiceoverFinalizer,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed recovery is ignored; the sync is poked either way.
        runCatching { voiceoverFinalizer.recover() }
        (voiceoverSync.element
            ?: throw UninitializedPropertyAccessException("lateinit property voiceoverSync has not been initialized"))
            .poke()
    }
}
