package video.pose.app.ui.album

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import video.pose.app.media.stream.PoseStreams

/**
 * Every call builds a separate player. Passing one gate to several players lets their renderers
 * share it, and media loads through the PoseStreams data sources.
 */
object SharedPlayers {
    /**
     * A player whose renderers go through a [ReviewFrameGate]. Pass an
     * existing [gate] to share it; otherwise a new one is made.
     */
    fun newPlayer(
        context: Context,
        gate: ReviewFrameGate? = null,
    ): Player =
        ExoPlayer.Builder(context, ReviewRenderers(context, gate ?: ReviewFrameGate()))
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(PoseStreams.dataSourceFactory(context)),
            )
            .build()
}
