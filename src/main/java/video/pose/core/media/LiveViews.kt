/*
 * Merges an optional publish state and an optional delivery state into one LiveView; a null input
 * falls back to idle, zero or empty values, so derive(null, null) gives NOT_STARTED and
 * UNAVAILABLE.
 */
package video.pose.core.media

/** Pure projection of the two independent live-state inputs. */
object LiveViews {
    fun derive(publish: LivePublishState?, delivery: LiveDeliveryState?): LiveView {
        // Either input may be null, but when both are present they must name the same stream.
        require(publish == null || delivery == null || publish.streamName == delivery.streamName) {
            "live states name different streams"
        }

        val publisherState = publish?.publisherState ?: LivePublisherState.IDLE
        val sentAny = publish?.lastPublishedPtsMs != null
        val phase = when (publisherState) {
            LivePublisherState.IDLE -> LivePhase.NOT_STARTED
            LivePublisherState.ENDED -> LivePhase.ENDED
            LivePublisherState.CONNECTING -> LivePhase.STARTING
            LivePublisherState.RETRYING -> LivePhase.RECONNECTING
            LivePublisherState.BACKPRESSURE -> LivePhase.BEHIND
            // A live publisher shows LIVE only with delivery present, cssOnline true and play
            // available; a missing delivery stays STARTING.
            LivePublisherState.LIVE -> when {
                delivery == null -> LivePhase.STARTING
                !delivery.cssOnline -> LivePhase.CSS_NOT_RECEIVING
                delivery.playAvailable -> LivePhase.LIVE
                else -> LivePhase.STARTING
            }
        }

        val behind = publisherState == LivePublisherState.BACKPRESSURE
        // Retrying only counts as delayed once something has been published.
        val delayed = behind || (publisherState == LivePublisherState.RETRYING && sentAny)
        val played = delivery?.playAvailable == true
        // Deliverable needs play available, at least one published PTS, and phase LIVE, BEHIND or
        // RECONNECTING.
        val deliverable = played && sentAny &&
            phase in setOf(LivePhase.LIVE, LivePhase.BEHIND, LivePhase.RECONNECTING)
        val dropped = publish?.droppedMs ?: 0L
        // Order sets priority: a view that dropped 500 ms while delayed shows MISSED_CONTENT.
        val notice = when {
            !deliverable -> LiveNotice.UNAVAILABLE
            dropped > 0 -> LiveNotice.MISSED_CONTENT
            delayed -> LiveNotice.DELAYED_CONTINUOUS
            else -> LiveNotice.NONE
        }

        return LiveView(
            streamName = publish?.streamName ?: delivery?.streamName,
            phase = phase,
            notice = notice,
            delayed = delayed,
            queuedMs = publish?.queuedMs ?: 0,
            droppedMs = dropped,
            gaps = publish?.gaps ?: emptyList(),
            omittedGapCount = publish?.omittedGapCount ?: 0,
            fetchPlayUrl = played,
            renditions = delivery?.renditions ?: emptyList(),
            recordingReady = delivery?.recordingReady == true,
        )
    }
}
