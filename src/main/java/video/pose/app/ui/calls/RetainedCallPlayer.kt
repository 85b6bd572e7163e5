package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Whether the current player placement receives input; defaults to true. */
internal val LocalPlayerInteractive = compositionLocalOf { true }

/**
 * Player placement kept across placement changes: the body is a movable-content
 * lambda retained in the returned [RetainedCallPlayer], so it can move without
 * being rebuilt. The latest [content] is always the one invoked.
 */
@Composable
internal fun rememberRetainedCallPlayer(content: @Composable () -> Unit): RetainedCallPlayer {
    // Read through updated state, so the retained lambda calls the newest content without being
    // recreated.
    val current by rememberUpdatedState(content)
    // Created once, because a new movable would lose the content's state.
    val movable = remember { movableContentOf { current() } }
    return remember { RetainedCallPlayer(movable) }
}

/**
 * Presents one call-scoped playback surface. The player's size is remembered from the last
 * [Stage] layout so the parked copy in [Background] keeps the same bounds.
 */
internal class RetainedCallPlayer(
    private val player: @Composable () -> Unit,
) {
    // Last non-empty size measured by Stage; used to size the parked player in Background.
    private var size by mutableStateOf(IntSize(360, 480))

    /** Lays out the player filling the available space and records its measured size. */
    @Composable
    fun Stage() {
        // Zero-sized passes are ignored so a collapsed layout never shrinks the parked copy; until
        // the first real measure it uses 360x480.
        Box(
            Modifier
                .fillMaxSize()
                .onSizeChanged { if (it.width > 0 && it.height > 0) size = it },
            contentAlignment = Alignment.TopStart,
        ) { player() }
    }

    /** Keeps the player composed off-screen while the call is active but not in its stage, then draws [content]. */
    @Composable
    fun Background(active: Boolean, inStage: Boolean, content: @Composable () -> Unit) {
        val density = LocalDensity.current
        // The parked player sits far outside the visible area, so give it its own dormant back
        // dispatcher that the host's back presses never reach.
        val backOwner = LocalLifecycleOwner.current.lifecycle.let { hostLifecycle ->
            remember(hostLifecycle) {
                // Keyed on the host lifecycle, so the same dispatcher survives recompositions.
                object : OnBackPressedDispatcherOwner {
                    /**
                     * Shares the host lifecycle so lifecycle-bound callbacks are still removed
                     * when the host is destroyed.
                     */
                    override val lifecycle = hostLifecycle
                    /**
                     * A fresh dispatcher that nothing here ever dispatches to, so back callbacks
                     * the parked player registers stay inert.
                     */
                    override val onBackPressedDispatcher = OnBackPressedDispatcher()
                }
            }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The parked surface is positioned far outside the viewport and its semantics are
            // cleared, so accessibility services cannot reach its controls. It stays composed
            // rather than removed so the player is kept alive.
            if (active && !inStage) {
                // requiredSize overrides the parent's constraints, so the parked copy keeps the
                // recorded stage size.
                Box(
                    Modifier
                        .offset { IntOffset(-20_000, 0) }
                        .requiredSize(with(density) { size.width.toDp() }, with(density) { size.height.toDp() })
                        .clearAndSetSemantics { },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The nested Stage measures at the stored size, so its onSizeChanged writes
                    // back the same value.
                    CompositionLocalProvider(
                        LocalPlayerInteractive provides false,
                        LocalOnBackPressedDispatcherOwner provides backOwner,
                    ) { Stage() }
                }
            }
            // Placed after the parked box, so it draws on top.
            content()
        }
    }
}
