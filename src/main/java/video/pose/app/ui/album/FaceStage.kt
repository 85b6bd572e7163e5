/*
 * Lays out a video pane and a face pane inside a clipped box, placing both at dp rectangles from
 * FaceLayout.rects and relying on draw order to decide which pane sits on top. The face pane hosts
 * a TextureView that either hands a camera preview Surface to onPreview (sized from a
 * FaceCaptureFactory config) or hands its own Surface to FacePlayback, and transformFace scales
 * the buffer to fit or cover the view. A circular bubble pane takes tap and drag-to-corner
 * gestures, and the live preview forwards pinch zoom to the current FaceControls. The layout
 * picker menu, the face toggle button and the switch-chip placement helper are built alongside.
 */
package video.pose.app.ui.album

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import video.pose.app.media.FaceCaptureFactory
import video.pose.app.ui.album.player.faceConsumesTouches
import video.pose.app.ui.album.player.faceCoversMain
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** The stage that lays out the video pane and the face pane. */
@Composable
fun FaceStage(
    modifier: Modifier,
    layout: String,
    corner: String,
    aspect: Float,
    drawing: Boolean,
    preview: Boolean,
    playback: FacePlayback?,
    dim: Boolean,
    quality: String,
    onPreview: (Surface?) -> Unit,
    onTap: () -> Unit,
    onCorner: (String) -> Unit,
    lens: String = "front",
    controls: FaceControls? = null,
    video: @Composable (Modifier) -> Unit,
) {
    val ctx = LocalContext.current
    val facing = lens
    // Keyed on preview and quality only, and null whenever preview is off, which FaceTexture
    // treats as having no capture buffer size.
    val cfg = remember(preview, quality) {
        if (preview) FaceCaptureFactory.config(ctx, quality, facing) else null
    }
    // Pointer blocks below are keyed on Unit and started once, so they read controls through this
    // state to reach the latest onScale rather than the one captured at start.
    val live = rememberUpdatedState(controls)
    BoxWithConstraints(modifier = modifier.clipToBounds()) {
        // maxWidth and maxHeight are in dp, so every rect is in dp, matching the .dp conversion in
        // facePosition.
        val w = maxWidth.value
        val h = maxHeight.value
        val rects = FaceLayout.rects(w, h, layout, corner, aspect)
        // Passed to FaceLayer as faceOnTop; preview always counts as on top, otherwise
        // faceCoversMain decides from the layout and whether playback has rendered.
        val faceFull = preview || faceCoversMain(layout, playback?.rendered == true)
        // In the face-only layout without preview, VideoLayer falls back to the face rect when
        // there is no video rect.
        val haloWorkaround = !preview && layout == "face"

        // The pane drawn last lies on top; in the swapped layout that is the video.
        if (layout == "pipSwapped") {
            FaceLayer(rects, preview, layout, drawing, onTap, playback,
                faceFull, dim, controls, this, corner, onCorner, live,
                cfg, onPreview)
            VideoLayer(rects, haloWorkaround, video, layout)
        } else {
            VideoLayer(rects, haloWorkaround, video, layout)
            FaceLayer(rects, preview, layout, drawing, onTap, playback,
                faceFull, dim, controls, this, corner, onCorner, live,
                cfg, onPreview)
        }

        // In the swapped layout the video pane is the bubble, so it takes the
        // bubble's gestures.
        if (layout == "pipSwapped") {
            // The video composable gets only position and clip, so an empty Box over the video
            // rect carries the bubble gestures; it is placed last so it sits above both panes.
            rects.video?.let { vr ->
                Box(facePosition(vr).then(
                    faceBubble(layout, drawing, corner, this, onTap, onCorner, vr)
                ))
            }
        }
    }
}

/**
 * Offset comes before size, so the rect's x and y move the pane and w and h set its extent, all
 * treated as dp.
 */
private fun facePosition(r: FaceLayout.Rect): Modifier =
    Modifier.offset(r.x.dp, r.y.dp).size(r.w.dp, r.h.dp)

/** Tap and drag-to-corner gestures of the bubble pane; off while drawing. */
private fun faceBubble(
    layout: String,
    drawing: Boolean,
    corner: String,
    boxScope: BoxWithConstraintsScope,
    onTap: () -> Unit,
    onCorner: (String) -> Unit,
    r: FaceLayout.Rect,
): Modifier =
    Modifier
        .pointerInput(layout, drawing) {
            // While drawing the block returns at once, so no taps are detected; the drawing key
            // restarts it when drawing ends.
            if (!drawing) detectTapGestures { onTap() }
        }
        .pointerInput(layout, corner, boxScope.maxWidth, boxScope.maxHeight, drawing) {
            if (!drawing) {
                // dx and dy track the bubble's centre in dp; a rect at x 10, y 20, w 100, h 100
                // starts at (60, 70).
                var dx = r.x + r.w / 2; var dy = r.y + r.h / 2
                detectDragGestures(
                    onDragStart = { dx = r.x + r.w / 2; dy = r.y + r.h / 2 },
                    onDragEnd = { onCorner(FaceLayout.corner(boxScope.maxWidth.value, boxScope.maxHeight.value, dx, dy)) },
                ) { change, drag ->
                    change.consume()
                    // Drag deltas arrive in pixels, and dividing by density keeps the centre in
                    // dp: at density 2, a 40 px drag moves it 20 dp. When the drag ends,
                    // FaceLayout.corner maps the final centre and box size to the corner passed to
                    // onCorner.
                    dx += drag.x / density; dy += drag.y / density
                }
            }
        }

/** The video pane; in the face-only layout without preview it takes the face
 *  rect when there is no video rect. */
@Composable
private fun VideoLayer(
    rects: FaceLayout.Panes,
    haloWorkaround: Boolean,
    video: @Composable (Modifier) -> Unit,
    layout: String,
) {
    // Returns without drawing anything when there is neither a video rect nor an applicable face
    // fallback.
    val vr = rects.video ?: (if (haloWorkaround) rects.face else null) ?: return
    // In the swapped layout the video is the small pane, so its corners are rounded.
    val clip = if (layout == "pipSwapped") Modifier.clip(RoundedCornerShape(12.dp)) else Modifier
    video(facePosition(vr).then(clip))
}

/** The face pane: camera preview or face playback with its gestures, plus the
 *  switch chip beside a circular bubble. */
@Composable
private fun FaceLayer(
    rects: FaceLayout.Panes,
    preview: Boolean,
    layout: String,
    drawing: Boolean,
    onTap: () -> Unit,
    playback: FacePlayback?,
    faceOnTop: Boolean,
    dim: Boolean,
    controls: FaceControls?,
    boxScope: BoxWithConstraintsScope,
    corner: String,
    onCorner: (String) -> Unit,
    live: State<FaceControls?>,
    cfg: FaceCaptureFactory.Config?,
    onPreview: (Surface?) -> Unit,
) {
    // Without a face rect nothing is drawn, including the switch chip below.
    val fr = rects.face ?: return

    // A circular pane is clipped to a circle and takes the bubble gestures; a rectangular one is
    // only clipped to its bounds.
    val shape = if (rects.circle) {
        Modifier.clip(CircleShape).then(faceBubble(layout, drawing, corner, boxScope, onTap, onCorner, fr))
    } else Modifier.clipToBounds()

    // A split preview pane reacts to taps on its own.
    val faceTap = if (preview && layout == "split" && !drawing)
        // Keyed on Unit, so this keeps the onTap captured when the modifier first appears, until
        // the condition turns false and the modifier is dropped.
        Modifier.pointerInput(Unit) { detectTapGestures { onTap() } }
    else Modifier
    // Keeps touches on the face pane from reaching what lies below.
    val faceTouch = if (faceConsumesTouches(layout, playback?.rendered == true, preview))
        // detectTransformGestures consumes pointer changes once motion passes touch slop, so the
        // empty handler exists only to absorb them.
        Modifier.pointerInput(Unit) { detectTransformGestures { _, _, _, _ -> } }
    else Modifier
    // Order matters: when the face is not on top, 0.01 wins even if dim or drawing is set; dim or
    // drawing halve opacity only for a pane on top.
    val faceAlpha = when {
        // Not on top: nearly transparent rather than fully hidden.
        !faceOnTop -> 0.01f
        dim || drawing -> 0.5f
        else -> 1f
    }
    // An opaque backing only when the face pane is on top.
    val backdrop = if (faceOnTop) Modifier.background(Pose.stage) else Modifier
    // The backdrop is applied after the clip, so a circular pane's backing is round too.
    Box(facePosition(fr).then(shape).then(faceTap).then(faceTouch)
        .alpha(faceAlpha).then(backdrop),
        contentAlignment = Alignment.Center) {
        // Placeholder icon while there is neither preview nor playback.
        val cameraCue = !preview && playback == null && faceOnTop
        if (cameraCue) {
            Icon(Icons.Rounded.Videocam, null,
                modifier = Modifier.size(if (rects.circle) 28.dp else 48.dp),
                tint = Pose.textSecondary)
        }
        // Leaving this branch removes FaceTexture, whose dispose releases the playback surface and
        // calls onPreview(null).
        if (preview || playback != null) {
            // Pinch zoom on the live preview.
            val pinch = if (preview && controls != null && !drawing)
                Modifier.pointerInput(Unit) {
                    // Reads live.value at each pinch so the current controls receive the scale
                    // despite the Unit key.
                    detectPinch { s -> live.value?.onScale?.invoke(s) }
                }
            else Modifier
            // Circular and split panes fill and crop; the other layouts fit and letterbox.
            FaceTexture(Modifier.fillMaxSize().then(pinch), preview, cfg, playback,
                cover = rects.circle || layout == "split", onPreview)
        }
        // A rectangular preview pane carries its chips inside the pane.
        if (preview && controls != null && !rects.circle && !drawing) {
            // Chips are drawn inside the face Box, so they share its clip and alpha.
            FaceChips(controls, Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(8.dp))
        }
    }
    // A circular bubble has its switch chip placed beside it.
    if (preview && controls != null && rects.circle && controls.canSwitch && !drawing) {
        // The chip is placed outside the face Box, so the circular clip does not cut it;
        // switchChipAt returns its dp top-left.
        val (cx, cy) = switchChipAt(fr, boxScope.maxWidth.value, boxScope.maxHeight.value)
        Box(Modifier.offset(cx.dp, cy.dp).alpha(if (dim) 0.5f else 1f),
            contentAlignment = Alignment.TopStart) { FaceSwitchChip(controls.onSwitch) }
    }
}

/** Hosts the face TextureView: a preview surface handed to onPreview, or a
 *  playback [Surface] handed to [FacePlayback]. */
@Composable
private fun FaceTexture(
    modifier: Modifier,
    preview: Boolean,
    cfg: FaceCaptureFactory.Config?,
    playback: FacePlayback?,
    cover: Boolean,
    onPreview: (Surface?) -> Unit,
) {
    // The listener is built once in the factory, so it reads the callback and cover through these
    // states to see current values.
    val onPreviewState = rememberUpdatedState(onPreview)
    val coverState = rememberUpdatedState(cover)
    // Holds the Surface created for playback so it can be released on destroy or dispose and
    // re-bound in update.
    val ownedPlayback = remember { mutableStateOf<Surface?>(null) }
    // On leaving composition the playback surface is released and the preview consumer is told
    // there is no surface.
    DisposableEffect(Unit) {
        onDispose {
            ownedPlayback.value?.release()
            ownedPlayback.value = null
            onPreviewState.value(null)
        }
    }
    AndroidView(
        factory = { ctx -> TextureView(ctx).apply {
            val view = this
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                    // preview, cfg and playback are the values captured when the factory ran, not
                    // later ones.
                    if (preview && cfg != null) {
                        // The buffer is set to the capture size so transformFace computes its
                        // ratios from the same dimensions the camera writes.
                        texture.setDefaultBufferSize(cfg.w, cfg.h)
                        transformFace(view, cfg.w, cfg.h, 0, coverState.value)
                        // This preview Surface is not kept in ownedPlayback, so this code never
                        // releases it.
                        onPreviewState.value(Surface(texture))
                    } else if (playback != null) {
                        // Stored before being handed to playback so update can re-bind it and
                        // destroy can release it.
                        val surface = Surface(texture)
                        ownedPlayback.value = surface
                        playback.surface(surface)
                    }
                }

                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                    if (preview && cfg != null) {
                        transformFace(view, cfg.w, cfg.h, 0, coverState.value)
                    } else if (playback != null && playback.videoWidth > 0 && playback.videoHeight > 0) {
                        transformFace(view, playback.videoWidth, playback.videoHeight, 0, coverState.value)
                    }
                }

                // Returning true lets the TextureView release the SurfaceTexture itself, after the
                // surfaces built on it are released here.
                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                    if (preview) onPreviewState.value(null)
                    ownedPlayback.value?.release()
                    ownedPlayback.value = null
                    return true
                }

                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
            }
        } },
        modifier = modifier,
        // Re-binds the owned surface to playback and rescales to the current buffer.
        update = { tv ->
            if (preview && cfg != null) {
                // Preview rescales on every update so a change in cover takes effect.
                transformFace(tv, cfg.w, cfg.h, 0, cover)
            } else {
                // Re-binds the same Surface on each update.
                ownedPlayback.value?.let { playback?.surface(it) }
                val pw = playback?.videoWidth ?: 0
                val ph = playback?.videoHeight ?: 0
                // Only once the video size is known.
                if (pw > 0 && ph > 0) transformFace(tv, pw, ph, 0, cover)
            }
        },
    )
}

/** Face-layout picker. */
@Composable
fun FaceLayoutMenu(layout: String, onLayout: (String) -> Unit, more: Boolean = false,
                   combined: Boolean = false) {
    // Menu open state is local and is closed both on dismiss and on picking an entry.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        if (more) {
            ViewingButton(androidx.compose.material.icons.Icons.Rounded.MoreHoriz,
                t("Layout", "布局")) { open = true }
        } else {
            TextButton(onClick = { open = true }) { Text(t("Layout", "布局")) }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each entry passes its key to onLayout; "pipSwapped" is never offered, but it puts
            // the check on the "pip" entry, so that layout shows "✓ Picture in picture".
            listOf("pip" to t("Picture in picture", "画中画"),
                "split" to t("Split", "分屏"),
                // When combined, the single-pane entries name the screen and the camera.
                "video" to if (combined) t("Screen only", "仅屏幕")
                else t("Video only", "仅视频"),
                "face" to if (combined) t("Camera only", "仅摄像头")
                else t("Face only", "仅人像")).forEach { (key, labelText) ->
                DropdownMenuItem(
                    text = { Text((if (layout == key || layout == "pipSwapped" && key == "pip") "✓ " else "") + labelText) },
                    onClick = { open = false; onLayout(key) },
                )
            }
        }
    }
}

/** The face toggle button. */
@Composable
fun FaceRecordButton(active: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Shows the face toggle as a videocam icon, passing enabled and active through to ReviewIcon.
    ReviewIcon(Icons.Rounded.Videocam, t("Face", "人像"), enabled, active, onClick = onClick)
}

/** Top-left of the bubble's switch chip: below the bubble, else above, else
 *  left of it, else right of it. */
fun switchChipAt(r: FaceLayout.Rect, w: Float, h: Float): Pair<Float, Float> = when {
    // 48 is the 44 dp chip plus a 4 dp gap, and 22 centres the chip on the bubble; with h 600 and
    // a bubble at x 100, y 500, size 80, 628 exceeds 600, so the next case places it at (118,
    // 452). The final case keeps the chip's left edge no further right than w − 44.
    r.y + r.h + 48f <= h -> (r.x + r.w / 2 - 22) to (r.y + r.h + 4)
    r.y >= 48f -> (r.x + r.w / 2 - 22) to (r.y - 48f)
    r.x >= 48f -> (r.x - 48f) to (r.y + r.h / 2 - 22)
    else -> minOf(r.x + r.w + 4, w - 44) to (r.y + r.h / 2 - 22)
}

/** Reports the zoom of two-finger pinches and consumes their changes. */
private suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectPinch(onScale: (Float) -> Unit) {
    // Each gesture starts on a first down even if it was already consumed, and runs until no
    // pointer is pressed.
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent()
            // Single-finger events are neither reported nor consumed, so taps and drags still
            // reach other handlers.
            if (event.changes.count { it.pressed } >= 2) {
                val z = event.calculateZoom()
                // calculateZoom is the ratio since the previous event, so a value of 1 is skipped
                // as no change.
                if (z != 1f) onScale(z)
                event.changes.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}

/** Camera-switch button. */
@Composable
private fun FaceSwitchChip(onSwitch: () -> Unit) {
    androidx.compose.material3.IconButton(onClick = onSwitch, modifier = Modifier.size(44.dp)) {
        Icon(Icons.Rounded.Cameraswitch, contentDescription = null)
    }
}

/** Chips on the live preview pane: the camera-switch button (left) and the
 *  zoom badge (when pinched in). */
@Composable
private fun FaceChips(controls: FaceControls, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (controls.canSwitch) FaceSwitchChip(controls.onSwitch)
        Spacer(Modifier.weight(1f))
        // The badge appears only for zoom above 1.01, so a zoom at about 1 shows none; a zoom of
        // 1.5 reads "1.5×", and tapping it calls onReset.
        if (controls.zoom > 1.01f)
            androidx.compose.material3.TextButton(
                onClick = controls.onReset,
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(Pose.videoChip)
                    .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(16.dp))
                    .semantics { contentDescription = t("Reset zoom", "重置缩放") },
            ) { Text("%.1f×".format(controls.zoom), color = Pose.onVideo) }
    }
}

/** Maps a buffer of `bufferW x bufferH` (rotated by `rotation`) onto the
 *  TextureView keeping the source's aspect. [cover] fills and crops instead of
 *  fitting and letterboxing. */
internal fun transformFace(tv: TextureView, bufferW: Int, bufferH: Int, rotation: Int, cover: Boolean) {
    val viewW = tv.width.toFloat(); val viewH = tv.height.toFloat()
    // Before layout the view has no size, and the transform is skipped.
    if (viewW <= 0f || viewH <= 0f) return
    // Rotations of 90 or 270 swap source width and height.
    val rotated = rotation % 180 != 0
    val srcW = if (rotated) bufferH.toFloat() else bufferW.toFloat()
    val srcH = if (rotated) bufferW.toFloat() else bufferH.toFloat()
    // For a 200×100 view and a 640×480 buffer, fitting takes min(0.3125, 0.208) = 0.208 and
    // covering takes max = 0.3125.
    val scale = if (cover) maxOf(viewW / srcW, viewH / srcH) else minOf(viewW / srcW, viewH / srcH)
    tv.setTransform(Matrix().apply {
        // The TextureView stretches the buffer to the view, so each factor is relative to the
        // view: fitting gives 0.667 by 1.0, a centred 133×100 image, while covering gives 1.0 by
        // 1.5, a 200×150 image cropped top and bottom.
        setScale(bufferW * scale / viewW, bufferH * scale / viewH, viewW / 2, viewH / 2)
        // Rotation is applied about the centre after scaling; every call here passes 0.
        postRotate(rotation.toFloat(), viewW / 2, viewH / 2)
    })
}
