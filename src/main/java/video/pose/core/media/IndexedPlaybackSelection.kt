package video.pose.core.media

/** A run or preview target plus its exchange id. */
internal class IndexedPlaybackSelection(
    val target: PlaybackTarget,
    val exchangeId: String,
) {
    constructor(run: ReplayRun, exchangeId: String) : this(PlaybackTarget.Run(run), exchangeId)

    /**
     * This throws IllegalArgumentException for a preview target, so check target first.
     */
    val run: ReplayRun
        get() = requireNotNull((target as? PlaybackTarget.Run)?.run) { "preview is not a run" }

    init {
        require(exchangeId.isNotBlank())
    }
}
