/*
 * A suspending check that returns true only when the audio path currently names an existing
 * regular file.
 */
package video.pose.app.album

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class RoomRunVoiceoversAudioCheck(
    private val audio: File,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = audio.isFile
}
