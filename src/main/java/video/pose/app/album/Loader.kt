package video.pose.app.album

/** One per peer; [self] marks the local viewer. */
data class Loader(
    val id: String,
    val state: ReadyState,
    val pct: Int?,
    val offline: Boolean = false,
    val self: Boolean = false,
    /** This viewer can't fetch the file. */
    val unavailable: Boolean = false,
) {
    /** Actually being waited on: online, not yet Ready, not a terminal state. `offline` and
     *  `unavailable` are carried but NOT loading. */
    val loading: Boolean get() = !offline && !unavailable && state != ReadyState.READY && state != ReadyState.ERROR
}
