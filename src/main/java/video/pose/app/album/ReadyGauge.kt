package video.pose.app.album

/** The ready gauge's arithmetic. */
object ReadyGauge {
    /** [aheadMs] out of [neededMs], in 10% steps capped at 100. `neededMs <= 0` counts
     *  as 100. */
    fun aheadPct(aheadMs: Long, neededMs: Long): Int {
        if (neededMs <= 0L) return 100
        val fraction = (aheadMs.coerceAtLeast(0L).toDouble() / neededMs).coerceAtMost(1.0)
        // Rounds down, so 950 of 1000 gives 90, and 100 needs the full amount ahead.
        return (fraction * 10.0).toInt() * 10
    }

    /** The download gauge's percent, in the same 10% steps. Null when either figure is
     *  unknown or nothing is needed. */
    fun downloadPct(downloaded: Long?, needed: Long?): Int? {
        // Unlike aheadPct, a zero or negative need gives null, not 100.
        if (downloaded == null || needed == null || needed <= 0L) return null
        val fraction = (downloaded.coerceAtLeast(0L).toDouble() / needed).coerceAtMost(1.0)
        return (fraction * 10.0).toInt() * 10
    }

    /** The report for one local load, measured on the download or the ahead basis. */
    fun report(load: LocalLoad, download: Boolean): ReadyReport {
        val basis = if (download) ProgressBasis.DOWNLOAD else ProgressBasis.AHEAD
        // Displayed progress caps at 100; readiness is judged on the uncapped `ahead`.
        val ahead = load.aheadMs
        val progressPct = if (download) {
            downloadPct(load.downloadedBytes, load.neededBytes)
        } else {
            // An unknown ahead counts as 0 for display.
            aheadPct(ahead ?: 0L, load.neededAheadMs)
        }
        // On the download basis only a fully local load qualifies; the ahead threshold applies to
        // the ahead basis alone.
        val measured = load.decoderReady && !load.buffering && !load.failed && (
            load.fullyLocal ||
                (!download && ahead != null && ahead >= load.neededAheadMs)
            )
        // Blocked only counts once playback qualifies, so buffering wins over blocked.
        val state = when {
            // A failure reports ERROR even if the load otherwise qualifies.
            load.failed -> ReadyState.ERROR
            load.blocked && measured -> ReadyState.BLOCKED
            measured -> ReadyState.READY
            load.buffering -> ReadyState.BUFFERING
            else -> ReadyState.LOADING
        }
        return ReadyReport(
            state = state, progressPct = progressPct, basis = basis,
            aheadMs = ahead, neededAheadMs = load.neededAheadMs,
            downloadedBytes = load.downloadedBytes, neededBytes = load.neededBytes,
            withProgress = true,
        )
    }
}
