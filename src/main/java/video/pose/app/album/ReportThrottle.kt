package video.pose.app.album

/** Admission and batching for ready reports — pure timing logic kept out of
 *  the screen.
 *
 *  Every [ReadyState] transition is admitted immediately as a state-only
 *  report; progress updates are sent at most once per one-second window per
 *  `(content_epoch, sync_epoch)`, carrying only the latest progress (a newer
 *  bucket supersedes a still-unsent one). */
class ReportThrottle {

    private var epochKey: Pair<Long, Long>? = null
    /** State/bucket of the report last admitted — the transition detector. */
    private var lastState: ReadyState? = null
    private var lastBucket: Int? = null
    /**
     * Neither reset() nor epoch() clears this, so the one-second floor carries across epochs.
     */
    private var lastProgressSentAtMs: Long? = null
    private var pending: ReadyReport? = null

    /** True when the given epoch pair does NOT match the current one, so the
     *  caller can skip offering a report built at an older epoch. Peeks the
     *  key without changing it, unlike [epoch]. */
    fun keyMoved(contentEpoch: Long, syncEpoch: Long): Boolean =
        epochKey != (contentEpoch to syncEpoch)

    /** Clears the transition detector and drops any pending report. */
    fun reset() {
        lastState = null
        lastBucket = null
        pending = null
    }

    /** Drop the unsent pending report. */
    fun dropPending() {
        pending = null
    }

    /** Feed the current epoch; on change resets the transition detector and
     *  drops any pending report. */
    fun epoch(contentEpoch: Long, syncEpoch: Long) {
        val key = contentEpoch to syncEpoch
        if (key == epochKey) return
        epochKey = key
        lastState = null
        lastBucket = null
        pending = null
    }

    /** Offer the current report. Returns the report to send NOW, or null.
     *  A state transition returns a state-only report immediately and drops
     *  any older pending bucket; a not-yet-ready report with progress is kept
     *  pending behind it. A changed progress bucket becomes pending and is
     *  returned when the progress floor allows it. */
    fun offer(report: ReadyReport, nowMs: Long): ReadyReport? {
        // After reset() or an epoch change, lastState is null, so the next report always counts as
        // a transition.
        val stateChanged = report.state != lastState
        val bucketChanged = report.progressPct != lastBucket
        return when {
            stateChanged -> {
                lastState = report.state
                lastBucket = report.progressPct
                // A transition supersedes any unsent progress bucket that
                // predates it.
                pending = null
                // A READY transition leaves nothing pending. Any other state that carries progress
                // keeps its bucket queued behind the state-only report.
                if (report.progressPct != null && report.state != ReadyState.READY) {
                    pending = report
                }
                ReadyReport(report.state)
            }
            bucketChanged && report.progressPct != null -> {
                // lastBucket keeps the last sent bucket until due() sends. Each offer made while
                // held counts as changed and replaces pending with the newer report.
                pending = report
                due(nowMs)
            }
            else -> null
        }
    }

    /** The pending report when the one-second progress floor allows it, else
     *  null. Consumes it when returned. */
    fun due(nowMs: Long): ReadyReport? {
        val p = pending ?: return null
        val last = lastProgressSentAtMs
        // Example: if the last send was at 5_000, a call at 5_600 returns null and keeps pending.
        // A call at 6_000 sends.
        if (last != null && nowMs - last < 1_000) return null
        pending = null
        lastProgressSentAtMs = nowMs
        lastBucket = p.progressPct
        return p
    }

    /** When the pending report could next become due (for the caller's
     *  wake-up timer), or null when nothing is pending. */
    fun dueAtMs(nowMs: Long): Long? {
        if (pending == null) return null
        // If no progress has been sent yet, the pending report is due immediately.
        val last = lastProgressSentAtMs ?: return nowMs
        // Example: with a last send at 5_000, a call at 5_600 yields 6_000, and a call at 7_000
        // yields 7_000.
        return maxOf(nowMs, last + 1_000)
    }
}
