package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * A span's media: its parts, archive state, whole-span video, merged video,
 * poster and replay. Every field has a default, so missing fields decode to
 * the defaults.
 */
@Serializable
data class SpanMedia(
    val parts: List<SpanPart> = emptyList(),
    val archiveStatus: String = "pending",
    /** Whole-span video; null when absent. */
    val watchVideo: WatchVideo? = null,
    /** The span as one merged video; null when absent. */
    val merged: MergedMedia? = null,
    /** Poster frames for the span card; null when absent. */
    val poster: SpanPoster? = null,
    /** The span's replay video; null when absent. */
    @Serializable(with = SpanReplaySerializer::class)
    val replay: SpanReplay? = null,
    /** Replay render state, used while there is no [replay] yet. */
    @Serializable(with = ReplayProgressSerializer::class)
    val processing: ReplayProgress? = null,
) {
    /** The replay is still pending, or is being processed with no [replay] yet. */
    val replayPending: Boolean get() = replay?.pending == true || (replay == null && processing != null)

    /** The replay's own progress when there is a [replay], else [processing]. */
    val replayProgress: ReplayProgress? get() = if (replay != null) replay.progress else processing

    /**
     * This screen's variant of the span's replay: a portrait screen gets the
     * replay's portrait twin when there is one; otherwise a replay that carries
     * a portrait twin is served without it.
     */
    fun forScreen(portraitScreen: Boolean): SpanMedia {
        // With no replay there is nothing to choose, so this same instance is returned.
        val leaf = replay ?: return this
        // Null on a non-portrait screen even when a twin exists, which sends the when to the
        // stripping branch.
        val twin = leaf.portrait?.takeIf { portraitScreen }
        // The twin check must stay first: on a portrait screen with a twin both branches match,
        // and the second would discard it.
        return when {
            // Only replay changes, and the twin keeps its own portrait field as it stands.
            twin != null -> copy(replay = twin)
            leaf.portrait != null -> copy(replay = leaf.copy(portrait = null)) // drop the twin on a non-portrait screen
            else -> this
        }
    }
}
