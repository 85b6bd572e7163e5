package video.pose.app

import video.pose.app.album.annotation.AnnotationVoice

/**
 * Runs [AnnotationVoice.sweep]; its result and any failure are discarded.
 */
suspend fun AlbumPartsSweep(voice: AnnotationVoice) {
    // runCatching also catches CancellationException, so cancellation inside sweep stops here.
    runCatching { voice.sweep() }
}
