package video.pose.app.rider

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.ui.t

/**
 * Collector for the pairing watch started by [RiderPreview.attempt]: once
 * the pairing no longer matches [exchange] while [mine] is still the
 * current generation, the preview is fenced, released and marked ended.
 */
internal class PairingEnded(
    private val mine: Long,
    private val preview: RiderPreview,
    private val exchange: String,
) : FlowCollector<String> {
    /**
     * Acts only while this watch's generation is still current, so a watch left over from an
     * earlier attempt can never end a newer session.
     */
    override suspend fun emit(value: String) {
        if (value != exchange && preview.generation == mine) {
            // Fence before releasing.
            preview.fenced = true
            // Released before the state update so the ended state is set only after the preview is
            // torn down.
            preview.release(detach = true, exchange = false)
            preview.state.value =
                preview.state.value.copy(
                    camera = null,
                    message = t("Pairing ended", "\u914d\u5bf9\u5df2\u7ed3\u675f"),
                    connected = false,
                    busy = false,
                    fenced = false,
                )
        }
    }
}
