package video.pose.app.ui.album

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import video.pose.app.R
import video.pose.app.album.ClipFrame
import video.pose.app.ui.calls.localPlayerInteractive

/**
 * Shows [player] on a [PlayerView].
 *
 * [frame] turns the video the way it was shot: its rotation is the number of
 * quarter turns needed to show the pixels the right way up. Without it a
 * portrait take plays out sideways.
 */
@UnstableApi
@Composable
fun SharedPlayerSurface(
    player: Player,
    modifier: Modifier = Modifier,
    frame: ClipFrame? = null,
    onVideoSize: (IntSize) -> Unit = {},
) {
    // Quarter turns to degrees: a rotation of 1 gives 90, 3 gives 270. With no frame the view is
    // not turned.
    val turns = (frame?.rotation ?: 0) * 90f
    val interactive = localPlayerInteractive.current
    // Holds the view the factory inflates so the effect below can reach it. It is null before
    // inflation and after release.
    val surface = remember { arrayOfNulls<PlayerView>(1) }
    // Set while the player is not interactive. When interaction comes back the
    // view is handed the player again so that it resumes rendering.
    var fed by remember { mutableStateOf(false) }
    LaunchedEffect(interactive, player) {
        if (!interactive) {
            fed = true
        } else if (fed) {
            fed = false
            // With no view yet there is nothing to rebind, and the seek below still runs.
            surface[0]?.apply {
                // Detaching first makes the view bind the same player afresh instead of treating
                // the call as no change.
                setPlayer(null)
                setPlayer(player)
            }
            // Paused on a frame: seek to where it already is so the frame is
            // shown again. A playing or idle player is left alone.
            val paused = !player.isPlaying && player.playbackState != Player.STATE_IDLE
            if (paused) {
                player.seekTo(player.currentPosition)
            }
        }
    }
    AndroidView(
        factory = { ctx ->
            (LayoutInflater.from(ctx).inflate(R.layout.clip_video_view, null) as PlayerView).apply {
                useController = false
                setShutterBackgroundColor(Color.BLACK)
                // This binds at creation. The update below rebinds on each recomposition, so a new
                // player reaches the same view.
                setPlayer(player)
                surface[0] = this
                layoutParams =
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
            }
        },
        // Turns the view so the clip stands the way it was shot.
        modifier =
            modifier
                .graphicsLayer { rotationZ = turns }
                .onSizeChanged { onVideoSize(it) },
        onRelease = {
            it.setPlayer(null)
            surface[0] = null
        },
        update = { it.setPlayer(player) },
    )
}
