package video.pose.app.ui.album.player.comments

/**
 * What a take asks its owner to do. These are requests only; nothing here seeks, pauses or
 * records by itself.
 */
sealed interface TakeEffect {
    /** Commit [take]. */
    data class Commit(val take: TakeResult) : TakeEffect

    /** Discard [take]. */
    data class Drop(val take: TakeResult) : TakeEffect

    /** Ask the player to seek to the anchor. */
    data object SeekAnchor : TakeEffect

    /** Ask the recorder to stop. */
    data object StopRecorder : TakeEffect

    /** Ask the recorder to start. */
    data object StartRecorder : TakeEffect

    /** Abandon the take identified by [ref]. */
    data class Abandon(val ref: String) : TakeEffect
}
