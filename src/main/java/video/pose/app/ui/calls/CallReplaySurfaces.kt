/*
 * Shows one or two media players in a 16:9 box once loaded: the primary player fills the box
 * unless the watch player is shown large, in which case the primary shrinks into a bottom-end
 * inset. A tap target over the inset flips a local swap flag that decides which player is large.
 * Each surface is a controller-less PlayerView bound to its player while composed.
 */
package video.pose.app.ui.calls

import android.view.LayoutInflater
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import video.pose.app.R
import video.pose.app.ui.t

@Composable
internal fun CallReplaySurfaces(
    primary: Player,
    watch: Player?,
    watching: Boolean,
    loaded: Boolean,
) {
    // Nothing is composed until loaded, so no PlayerView holds either player before then.
    if (!loaded) return
    // Keyed on watch, so a newly passed watch player starts unswapped.
    var swapped by remember(watch) { mutableStateOf(false) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
    ) {
        val watchLarge = watch != null && watching && !swapped
        // Inset height is 30% of the box height, at least 120dp and at most half the height; for
        // example, a 300dp-tall box gives max(120, 90) = 120, under the 150 cap.
        val pip = Modifier
            .align(Alignment.BottomEnd)
            .padding(8.dp)
            .height(minOf(maxOf(120.dp, maxHeight * .3f), maxHeight * .5f))
            .aspectRatio(16f / 9f)
        ReplaySurface(
            player = primary,
            modifier = if (watchLarge) pip.zIndex(2f) else Modifier.matchParentSize()
        )
        if (watch != null) {
            ReplaySurface(
                player = watch,
                modifier = when {
                    watchLarge -> Modifier.matchParentSize().zIndex(1f)
                    watching -> pip.zIndex(2f)
                    else -> Modifier.matchParentSize().alpha(0f)
                }
            )
        }
        if (watch != null && watching) {
            val name = t("Switch view", "切换视图")
            // Empty tap target over the small surface that swaps the two views.
            Box(
                Modifier
                    .then(pip)
                    .zIndex(3f)
                    .clickable(onClickLabel = name) { swapped = !swapped }
            )
        }
    }
}

@Composable
private fun ReplaySurface(
    player: Player,
    modifier: Modifier,
) {
    // Update rebinds the player on each recomposition, and onRelease clears the view's player when
    // the surface leaves composition.
    AndroidView(
        factory = { ctx ->
            (LayoutInflater.from(ctx).inflate(R.layout.call_replay_surface, null) as PlayerView)
                .apply { useController = false }
        },
        modifier = modifier,
        update = { view -> view.player = player },
        onRelease = { view -> view.player = null }
    )
}
