/*
 * Calls the voiceover finalizer's awaitRecovered from a coroutine and returns its result.
 */
package video.pose.app

import video.pose.app.album.VoiceoverFinalizer

suspend fun AlbumPartsAwaitRecovered(voiceoverFinalizer: VoiceoverFinalizer) =
    voiceoverFinalizer.awaitRecovered()
