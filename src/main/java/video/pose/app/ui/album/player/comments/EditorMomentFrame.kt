/*
 * Shows the editor's picture for a composer moment using two frame flows resolved at preview size:
 * a cache whose bitmap gets the clip framing applied, and a raw filmstrip.
 * rememberEditorFrameSources resolves both flows once per key and moment. EditorMomentFrame
 * collects them and picks a picture, and a gradient skeleton stands in while neither is ready.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow

import video.pose.app.album.ClipFrame
import video.pose.app.ui.album.framedBitmap
import video.pose.app.ui.theme.Pose

/** Prefers the framed cached preview and falls back to the raw filmstrip frame. */
internal fun editorPicture(
    cache: ThreadFrame?,
    filmstrip: ThreadFrame?,
    frame: ClipFrame?,
): ImageBitmap? =
    (cache as? ThreadFrame.Ready)?.bitmap?.let { framedEditorBitmap(it, frame) }
        ?: (filmstrip as? ThreadFrame.Ready)?.bitmap

/**
 * With no frame the raw bitmap passes through. If framing throws, runCatching returns the raw
 * bitmap instead, so a framing failure shows the unframed cache image rather than nothing.
 */
internal fun framedEditorBitmap(raw: ImageBitmap, frame: ClipFrame?): ImageBitmap =
    if (frame == null) raw
    else runCatching { framedBitmap(raw.asAndroidBitmap(), frame).asImageBitmap() }.getOrDefault(raw)

/** The two frame sources of the editor's picture: the framed cache and the raw filmstrip. */
internal class EditorFrameSources(val cache: StateFlow<ThreadFrame?>, val filmstrip: StateFlow<ThreadFrame?>)

@Composable
internal fun rememberEditorFrameSources(
    cacheFrames: CommentFrames,
    filmstripFrames: CommentFrames,
    key: VideoKey,
    moment: ComposerMoment,
): EditorFrameSources {
    // Keyed on moment so the ThreadMoment, and with it the resolve keys below, stays the same
    // object across recompositions until the moment changes.
    val source =
        remember(moment) { ThreadMoment(moment.cameraId, moment.streamId, moment.sourcePtsUs) }
    // resolve runs only when the frames source, key or moment changes; otherwise the same
    // StateFlow is reused.
    val cache = remember(cacheFrames, key, source) {
        cacheFrames.resolve(key, source, FrameSize.PREVIEW)
    }
    val filmstrip = remember(filmstripFrames, key, source) {
        filmstripFrames.resolve(key, source, FrameSize.PREVIEW)
    }
    // Returns the same wrapper while both flows are unchanged.
    return remember(cache, filmstrip) { EditorFrameSources(cache = cache, filmstrip = filmstrip) }
}

@Composable
internal fun EditorMomentFrame(sources: EditorFrameSources, frame: ClipFrame?) {
    val cache = sources.cache.collectAsState().value
    val filmstrip = sources.filmstrip.collectAsState().value
    // Framing runs only when a collected value or the frame changes, not on every recomposition.
    val shown = remember(cache, filmstrip, frame) { editorPicture(cache, filmstrip, frame) }
    // Null means neither flow holds a Ready frame.
    if (shown == null) EditorFrameSkeleton()
    else Image(
        bitmap = shown,
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .testTag("editor-frame-image"),
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun EditorFrameSkeleton() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Pose.stage, Pose.sunken)))
            .testTag("editor-frame-skeleton"),
        contentAlignment = Alignment.Center,
    ) { Box(Modifier.size(40.dp, 28.dp).clip(RoundedCornerShape(4.dp)).background(Pose.divider)) }
}
