package video.pose.app.rider

import androidx.media3.common.VideoSize
import kotlinx.coroutines.flow.FlowCollector

/** Takes the aspect from the video size and shows it while this session is open. */
internal class RiderReplayOpenAspectCollector(private val next: RiderReplay.Session, private val replay: RiderReplay) :
    FlowCollector<VideoSize?> {
    override suspend fun emit(value: VideoSize?) {
        val size = value
        // A null size keeps the previous aspect.
        next.aspect = size?.let {
            RiderReplay.aspectOf(it.width, it.height, it.pixelWidthHeightRatio)
        } ?: next.aspect
        // Only the current session writes the state, and only while it is open; a stale session
        // updates just its own aspect.
        if (replay.session === next && replay.state.value.open) {
            replay.state.value = replay.state.value.copy(aspect = next.aspect)
        }
    }
}
