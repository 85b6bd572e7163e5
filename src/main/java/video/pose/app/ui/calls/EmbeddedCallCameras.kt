package video.pose.app.ui.calls

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import video.pose.app.calls.CallHost
import kotlin.math.sqrt

/**
 * Draws the video tiles of a call held by [host] into a [TextureView] placed in the current layout.
 * The view's surface is handed to a [TileOutput], which is kept up to date with the current [uids],
 * [big], [main] and [corner].
 *
 * Nothing is drawn while the lifecycle is below RESUMED. A [PresentFreeze] from the composition can
 * ask for a still of the current frame ([snapshotOverride] first, otherwise the view's bitmap); that
 * still is shown in place of the view when [uids] is empty, and cleared once the live view is
 * composed again.
 */
@Composable
fun EmbeddedCallCameras(
    host: CallHost,
    generation: Long,
    uids: List<Int>,
    big: Int?,
    modifier: Modifier,
    main: Boolean = false,
    corner: String = "BOTTOM_END",
    snapshotOverride: (() -> Bitmap?)? = null,
) {
    // Only draw while the lifecycle is at least RESUMED.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val visible = remember(lifecycle) { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ -> visible.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // A plain holder, so setting it causes no recomposition.
    val textureView = remember(host, generation) { arrayOfNulls<TextureView>(1) }
    // The still captured on request of the PresentFreeze.
    val frozen = remember(host, generation) { mutableStateOf<Bitmap?>(null) }
    val freeze = LocalPresentFreeze.current
    val latest = rememberUpdatedState(snapshotOverride)
    DisposableEffect(freeze, host, generation) {
        val capture: () -> Unit = {
            frozen.value = latest.value?.invoke() ?: textureView[0]?.takeIf {
                // getBitmap needs an available surface with a non-zero size.
                it.isAvailable && it.width > 0 && it.height > 0
            }?.let { view ->
                // At most 1280 px on the long side and about 921600 px in total; never upscaled.
                val scale = minOf(
                    1.0,
                    1_280.0 / maxOf(view.width, view.height),
                    sqrt(921_600.0 / (view.width.toLong() * view.height)),
                )
                // For a 1920×1080 view both limits give 2/3, so the still is 1280×720. The Long
                // product keeps the pixel count from overflowing Int.
                view.getBitmap(
                    (view.width * scale).toInt().coerceAtLeast(1),
                    (view.height * scale).toInt().coerceAtLeast(1),
                )
            }
        }
        freeze?.capture = capture
        // Clear only our own callback; another instance may already have installed its own.
        onDispose { if (freeze?.capture === capture) freeze?.capture = null }
    }
    // Leaving early removes the view block below, whose dispose closes the output.
    if (!visible.value) return
    if (uids.isEmpty()) {
        frozen.value?.let {
            Image(
                it.asImageBitmap(),
                contentDescription = null,
                modifier = modifier.testTag("present-frozen-camera"),
                contentScale = ContentScale.FillBounds,
            )
        }
        // With no uids the view block leaves composition and its output is closed. Only the still,
        // if any, stays on screen.
        return
    }

    // The live view is composed again, so the still is dropped. The null check avoids writing
    // state that is already clear.
    SideEffect { if (frozen.value != null) frozen.value = null }
    // A new host or generation gets a fresh view and output.
    key(host, generation) {
        val output = remember { arrayOfNulls<TileOutput>(1) }
        // The surface listener outlives recompositions, so it reads the latest arguments through these.
        val latestUids = rememberUpdatedState(uids)
        val latestBig = rememberUpdatedState(big)
        val latestMain = rememberUpdatedState(main)
        val latestCorner = rememberUpdatedState(corner)
        // Output is null until the surface exists; the listener then sends the latest values
        // itself.
        SideEffect { output[0]?.send(latestUids.value, latestBig.value, latestMain.value, latestCorner.value) }
        DisposableEffect(Unit) { onDispose { output[0]?.close(); output[0] = null } }
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).also { texture ->
                    textureView[0] = texture
                    texture.isOpaque = true
                    texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                            // The surface can become available again, so close any previous output
                            // first.
                            output[0]?.close()
                            output[0] = TileOutput(host, generation, st, w, h, texture.resources.displayMetrics.densityDpi)
                            // Send at once; no recomposition may follow to do it.
                            output[0]?.send(latestUids.value, latestBig.value, latestMain.value, latestCorner.value)
                        }
                        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                            output[0]?.resize(w, h)
                            output[0]?.send(latestUids.value, latestBig.value, latestMain.value, latestCorner.value)
                        }
                        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                            output[0]?.close()
                            output[0] = null
                            // Returning true lets the TextureView release the SurfaceTexture.
                            return true
                        }
                        override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
                    }
                }
            },
            modifier = modifier,
        )
    }
}
