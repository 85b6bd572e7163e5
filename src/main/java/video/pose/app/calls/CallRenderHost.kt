/*
 * Mirrors call video tiles onto a surface supplied in each CallRenderTarget by backing it with a
 * virtual presentation display and showing a Compose-hosted Presentation on that display. apply()
 * screens each target through a fence and the shared CallsSide roster state. It then either builds
 * the display and window or points the existing display at the new surface, and reports the
 * embedded uids to CallsSide. close() tears down the window, display and held surface and clears
 * embedded video, while resetOwner() also resets the fence. The window redraws from CallsSide
 * state and the latest target kept in Compose state.
 */
package video.pose.app.calls

import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Bundle
import android.util.Log
import android.view.Display
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import video.pose.app.ui.calls.Corner
import video.pose.app.ui.calls.LocalPresentCameraCorner
import video.pose.app.ui.calls.PresentCameraMosaic
import video.pose.app.ui.calls.PresentCameraTile
import video.pose.app.ui.calls.SdkRenderer
import video.pose.app.ui.calls.StageTile
import video.pose.app.ui.calls.stageTiles
import video.pose.app.ui.theme.PoseTheme

class CallRenderHost(
    private val context: Context,
    // Default factory: a presentation display that shows only its own content.
    private val createDisplay: (CallRenderTarget) -> VirtualDisplay = { next ->
        context.getSystemService(DisplayManager::class.java)!!.createVirtualDisplay(
            "Pose call tiles",
            next.width,
            next.height,
            next.density,
            next.surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
        )
    },
) {
    private var display: VirtualDisplay? = null
    private var window: RenderWindow? = null
    private var target: CallRenderTarget? = null
    // Consulted with the target id and whether the target is a close request; a refused target's
    // surface is released here because this host never takes it.
    private val fence = RenderTargetFence()

    fun apply(next: CallRenderTarget) {
        if (!fence.accept(next.id, close = next.surface == null)) {
            next.surface?.release()
            return
        }
        val surface = next.surface
        // A target without a surface is a close request.
        if (surface == null) { close(); return }
        // Refused targets leave the current display untouched; only the incoming surface is
        // released.
        if (!next.valid || !surface.isValid || CallsSide.state.value.roster?.appVideoVisible != true ||
            CallsSide.state.value.roster?.camerasCollapsed == true
        ) {
            surface.release(); return
        }
        val old = target
        // A new id rebuilds everything, while the same id reuses the display and just swaps its
        // surface.
        if (old == null || next.id != old.id) close()
        // Read after the possible close(), so a rebuild leaves this null and the old surface is
        // not released twice; for a same-id update it holds the old surface, released in finally
        // after setSurface.
        val previous = target
        try {
            if (display == null) {
                display = createDisplay(next)
                window = RenderWindow(context, checkNotNull(display).display).also(RenderWindow::show)
            } else {
                // Switch to the new surface before resizing so the display never renders to the
                // old one at the new size.
                display?.setSurface(next.surface); display?.resize(next.width, next.height, next.density)
            }
            target = next; window?.target?.value = next
            // uid 0 is the local camera and is not reported as embedded remote video.
            CallsSide.setEmbeddedVideo(next.uids.filter { it != 0 }, next.big)
        } catch (e: Exception) {
            // Take ownership of the new surface so close() releases it as well.
            target = next; close(); Log.w("PoseCalls", "Call tile output unavailable")
        } finally {
            // The old surface is released whether or not the display moved to the new one.
            previous?.surface?.release()
        }
    }

    fun resetOwner() {
        close()
        fence.reset()
    }

    fun close() {
        window?.close(); window = null; display?.release(); display = null
        target?.surface?.release(); target = null; CallsSide.setEmbeddedVideo(emptyList(), null)
    }

    private class RenderWindow(context: Context, display: Display) : Presentation(context, display),
        LifecycleOwner, SavedStateRegistryOwner {
        private val life = LifecycleRegistry(this)
        private val saved = SavedStateRegistryController.create(this)
        /**
         * Compose state, so assigning a new target recomposes the tiles without rebuilding the
         * window.
         */
        val target = mutableStateOf<CallRenderTarget?>(null)
        private var compose: ComposeView? = null
        override val lifecycle = life
        override val savedStateRegistry = saved.savedStateRegistry
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Attach must precede restore; nothing was saved, so restore gets null.
            saved.performAttach(); saved.performRestore(null)
            life.currentState = Lifecycle.State.CREATED
            compose = ComposeView(context).also {
                it.setViewTreeLifecycleOwner(this); it.setViewTreeSavedStateRegistryOwner(this)
                it.setContent { val side by CallsSide.state.collectAsState(); val ui = CallsSideUi.of(side, 0L); val t = target.value
                    PoseTheme { if (ui != null && t != null && CallsSide.embeddedAllowed && side.roster?.camerasCollapsed != true) {
                        // A uid of 0 stands for the local camera tile.
                        val publishers = stageTiles(ui.session, ui.remote, ui.video); val ordered = t.uids
                            .mapNotNull { uid -> publishers.firstOrNull { if (uid == 0) it.mine else !it.mine && it.uid?.toInt() == uid } }
                        CompositionLocalProvider(LocalPresentCameraCorner provides Corner.parse(t.presentationCorner)) {
                            // Only the first four nonzero uids can be embedded, e.g. uids [0, 5,
                            // 6, 7, 8, 9] allow 5 through 8 and leave out 9.
                            val live = publishers.count { it.published && it.uid != null }; val width = t.uids.filter { it != 0 }.take(4)
                            PresentCameraMosaic(ordered, live, t.cameraMain, Modifier.fillMaxSize()) { tile: StageTile, m ->
                                val embedded = tile.mine || (!tile.paused && tile.uid?.toInt()?.let { it in width } == true)
                                PresentCameraTile(tile.copy(mine = embedded), ui.session, ui.remote, ui.video, SdkRenderer,
                                    m, t.big != tile.uid?.toInt())
                            }
                        } } }
                }
            }
            // RESUMED only after content is set, so composition starts with its owners attached.
            setContentView(requireNotNull(compose)); life.currentState = Lifecycle.State.RESUMED
        }
        /**
         * Composition is disposed before the lifecycle reaches DESTROYED, then the presentation is
         * dismissed.
         */
        fun close() { compose?.disposeComposition(); compose = null; life.currentState = Lifecycle.State.DESTROYED; dismiss() }
    }
}
