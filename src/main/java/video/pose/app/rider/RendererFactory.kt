package video.pose.app.rider

import android.content.Context
import video.pose.app.media.playback.ReplayOutputFence

/** Builds the [ReplayOutputFence.Renderers] for a context and its output fence. */
internal object RendererFactory :
    (Context, ReplayOutputFence) -> ReplayOutputFence.Renderers {
    /**
     * Each call builds a new Renderers; this object keeps no state between calls.
     */
    override fun invoke(context: Context, fence: ReplayOutputFence) =
        ReplayOutputFence.Renderers(context, fence)
}
