package video.pose.app.ui.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import video.pose.app.album.demos.DemoClips
import video.pose.app.album.demos.DemoEntry
import video.pose.app.album.demos.DemoThumbnails
import video.pose.app.album.library.DemoItem
import video.pose.app.ui.album.ClipThumbnails
import video.pose.app.ui.media.MediaStarBadge
import video.pose.app.ui.album.DemoThumbnail
import video.pose.app.ui.media.LocalMediaAudioGlyph
import video.pose.app.ui.media.LocalMediaReviews

/**
 * A demo's picture: its cover or picture thumbnail, or the glyph while it
 * loads or when there is none.  The favorite star is drawn over it
 * ([MediaStarBadge]), shifted right of the audio glyph ([LocalMediaAudioGlyph]).
 */
@Composable
fun DemoPicture(
    item: DemoItem,
    thumbnails: DemoThumbnails?,
    modifier: Modifier = Modifier,
    refresh: Any? = null,
    coverOnly: Boolean = false,
    showStar: Boolean = true,
) = DemoPicture(item.published(), thumbnails, modifier, refresh, coverOnly, showStar)

/**
 * Both overloads draw through this one. refresh is used only as a produceState key, so any change
 * in its value loads the picture again.
 */
@Composable
fun DemoPicture(
    item: DemoEntry.Published,
    thumbnails: DemoThumbnails?,
    modifier: Modifier = Modifier,
    refresh: Any? = null,
    coverOnly: Boolean = false,
    showStar: Boolean = true,
) {
    // Counts returns to the foreground after a pause, so the picture is
    // loaded again each time.
    var resumes by remember { mutableIntStateOf(0) }
    // Without this flag the first resume, which comes with the first composition, would also bump
    // resumes and load the picture a second time.
    var paused by remember { mutableStateOf(false) }
    LifecycleResumeEffect(Unit) {
        if (paused) {
            paused = false
            resumes++
        }
        // Set on dispose too, but the remembered state leaves the composition along with the
        // effect.
        onPauseOrDispose { paused = true }
    }
    // Keyed by the demo's id; with no file the picture is cleared.
    val picture by produceState<ImageBitmap?>(
        null,
        item.id,
        thumbnails,
        refresh,
        resumes,
    ) {
        val file = (if (coverOnly) thumbnails?.cover(item) else thumbnails?.picture(item))
            ?: run {
                value = null
                return@produceState
            }
        value = ClipThumbnails.load(file.path, targetPx = 512)
    }
    val shown = picture
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Null until the first load sets a value, and it stays null when neither thumbnail has a
        // file.
        if (shown == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { DemoThumbnail() }
        } else {
            Image(
                bitmap = shown,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Star for a favorite demo, right of the audio glyph when the demo
        // has audio and the glyph is shown.
        if (showStar) {
            // Reviews are looked up by DemoClips.key of the id, not by the raw id.
            val review = LocalMediaReviews.current[DemoClips.key(item.id)]
            if (review?.favorite == true) {
                val audioGlyph = item.audio && LocalMediaAudioGlyph.current
                MediaStarBadge(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(start = if (audioGlyph) 26.dp else 3.dp, top = 3.dp),
                )
            }
        }
    }
}
