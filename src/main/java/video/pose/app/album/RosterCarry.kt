package video.pose.app.album

/**
 * Arrival-gap forgiveness, made a [SyncView]→[SyncView] transform.
 *
 * For a short grace window after a sync was requested, participants that were
 * ready before and have not answered yet keep showing as ready.
 */
object RosterCarry {
    /**
     * Measured on the server clock against the sync's requestedAtMs, not the device clock.
     */
    private const val GRACE_MS = 1_500L

    /** The readiness a view KNEW: its ready participants. */
    fun readyIds(view: SyncView): Set<String> =
        view.participants.filter { it.state == ReadyState.READY }.mapTo(HashSet<String>()) { it.id }

    /**
     * [view] with the strip settled on arrivals when we have them.
     *
     * No sync or [wasReady] empty ⇒ identity. Past the grace window since the
     * sync was requested the raw answer shows. Inside it, every participant in
     * [wasReady] that is still unanswered is shown as ready.
     */
    fun settle(view: SyncView, wasReady: Set<String>, nowServerMs: Long): SyncView {
        val sync = view.sync ?: return view
        if (wasReady.isEmpty()) return view
        // Requested at 10_000: now 11_499 is still inside the window, while 11_500 shows the raw
        // view.
        if (nowServerMs - sync.requestedAtMs >= GRACE_MS) return view
        val settled = view.participants.map { entry ->
            if (entry.id in wasReady && PresenterSync.unanswered(entry)) {
                // Marked ready; the fourth field is reset to null.
                entry.copy(entry.id, entry.component2(), ReadyState.READY, null)
            } else {
                entry
            }
        }
        // When no participant changed, the original view object comes back rather than a copy.
        return if (settled == view.participants) view else view.copy(participants = settled)
    }
}
