/*
 * Composable pieces for the album player page: a centered notice that reports download or
 * processing progress while a clip opens, a remembered loader that maps a global second to a DOC
 * overlay shot from the matching local file, and a helper that grabs one exact frame from a video
 * file on the IO dispatcher.
 */
package video.pose.app.ui.album

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.OpenProgress
import video.pose.app.ui.t

/** Progress notice shown while a clip is being opened. */
@Composable
fun OpenProgressNotice(
    progress: OpenProgress,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the downloading and processing states draw anything; every other state leaves the
        // centered column empty.
        when (progress) {
            is OpenProgress.Downloading -> {
                Text(t("Downloading {pct}%", "下载中 {pct}%", "pct" to progress.percent))
                // Percent is scaled to the 0..1 fraction the indicator expects, so 45 becomes
                // 0.45.
                LinearProgressIndicator(
                    progress = { progress.percent / 100f },
                    modifier = Modifier.padding(top = 12.dp).width(160.dp),
                )
            }
            is OpenProgress.Processing -> {
                Text(replayProcessingLine(progress))
                val bar = Modifier.padding(top = 12.dp).width(160.dp)
                val pct = progress.percent
                // A null percent means progress is unknown, so an indeterminate bar is shown
                // instead.
                if (pct != null) {
                    LinearProgressIndicator(progress = { pct / 100f }, modifier = bar)
                } else {
                    LinearProgressIndicator(modifier = bar)
                }
                // The back action is offered only while processing, not while downloading.
                TextButton(onClick = onBack) { Text(t("Back", "返回")) }
            }
            else -> {}
        }
    }
}

/**
 * A loader for a shot of the DOC overlay on the file playing at [globalSec],
 * or null when files, camera or stream are missing. The loader itself yields
 * null when no source of the stream covers the requested time.
 */
@Composable
fun rememberDocShot(
    files: List<File>?,
    cameraId: String?,
    stream: String?,
    sources: List<ClipPlaybackSource?>,
    docShots: VideoDocShots,
): (suspend (Long) -> ImageBitmap?)? = remember(files, cameraId, stream, sources) {
    // Any missing input yields no loader at all, which lets the caller tell "no shot possible"
    // apart from "no shot at this time".
    if (files == null || cameraId == null || stream == null) {
        null
    } else {
        {
                globalSec ->
            val item = sources.indexOfFirst { it != null && it.streamId == stream && it.localMs(globalSec * 1000) != null }
            // Files and sources are parallel lists; an index of -1 from indexOfFirst makes both
            // lookups null, so the loader returns null.
            val file = files.getOrNull(item)
            val local = sources.getOrNull(item)?.localMs(globalSec * 1000)
            if (file == null || local == null) {
                null
            } else {
                docShots.shot(file, local, cameraId, stream, globalSec)?.asImageBitmap()
            }
        }
    }
}

/** Grab one frame of a local video file at [atUs]. */
suspend fun readPausedFrame(
    file: File,
    atUs: Long,
): Bitmap = withContext(Dispatchers.IO) {
    val r = MediaMetadataRetriever()
    // The retriever is released in the finally block even when setDataSource throws or
    // checkNotNull rejects a missing frame.
    try {
        r.setDataSource(file.path)
        // OPTION_CLOSEST: the exact frame rather than the nearest keyframe.
        checkNotNull(r.getFrameAtTime(atUs, MediaMetadataRetriever.OPTION_CLOSEST))
    } finally {
        r.release()
    }
}
