/*
 * Describes one recorded audio file with its size, hash, part count, duration and pre-skip
 * samples.
 */
package video.pose.app.album.annotation

import java.io.File

data class AnnotationAudioCapture(
    val file: File,
    val bytes: Long,
    val sha256: String,
    val parts: Int,
    val durationMs: Long,
    val preSkipSamples: Int,
)
