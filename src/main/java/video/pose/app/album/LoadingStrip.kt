package video.pose.app.album

data class LoadingStrip(
    val line: StripLine,
    val others: List<Loader>,
    val groupPct: Int?,
    /** Show the "Play anyway" button. Host only. */
    val playAnyway: Boolean,
    /** What the chip row actually draws: [others] minus whoever is already visible as a tile. */
    val chips: List<Loader> = others,
    /** Peers the group played without. */
    val without: List<String> = emptyList(),
) {
    companion object {
        val NONE = LoadingStrip(StripLine.NONE, emptyList(), null, false)

        /** All inputs passed explicitly — no ambient state.
         *
         *  [tiled] names the loading peers whose freeze is already visible: their names move
         *  out of the chip row. */
        fun of(
            sync: WatchSync?,
            roster: List<Loader>,
            nowServerMs: Long,
            commander: Boolean,
            tiled: Set<String> = emptySet(),
        ): LoadingStrip {
            if (sync == null) return NONE
            val loading = roster.filter { it.loading }
            val others = loading.filter { !it.self }
            // This is checked before the empty-loading return, so the echo shows even when nobody
            // is loading. The echo window runs from startAt up to startAt + 3000 ms.
            if (sync.phase == SyncPhase.SCHEDULED) {
                // Echo "who the group played without" for a few seconds after the start;
                // only peers excluded via Play anyway count.
                val startAt = sync.startAtMs ?: 0L
                val left = sync.excluded.filter { it.reason == ExcludeReason.PLAY_ANYWAY }
                val note = left.isNotEmpty() && nowServerMs >= startAt && nowServerMs - startAt < 3000L
                return LoadingStrip(
                    if (note) StripLine.PLAYING_WITHOUT else StripLine.NONE,
                    others.filterNot { it.id in tiled },
                    null, false, others.filterNot { it.id in tiled }, left.map { it.id },
                )
            }
            if (loading.isEmpty()) return NONE
            val held = sync.phase == SyncPhase.PREPARING && sync.desiredPlaying
            // Clamped so a request stamped after nowServerMs counts as zero wait.
            val waitedMs = (nowServerMs - sync.requestedAtMs).coerceAtLeast(0L)
            val pcts = loading.mapNotNull { it.pct }
            // Seek, speed and rebuffer waits stay silent for the first moment.
            val sentenceAllowed = when (sync.reason) {
                SyncReason.SEEK, SyncReason.SPEED, SyncReason.REBUFFER -> waitedMs >= 1500L
                else -> true
            }
            // Only a held wait can turn slow. Held means PREPARING while playback is desired.
            val slow = waitedMs >= 30000L && held
            // Order matters here. REBUFFER wins over all-BLOCKED, and ONE, SOME and MANY count
            // only non-self loading peers.
            val line = when {
                others.isEmpty() || !sentenceAllowed -> StripLine.NONE
                slow && sync.reason == SyncReason.REBUFFER -> StripLine.SLOW_PEER
                slow -> StripLine.SLOW
                sync.reason == SyncReason.REBUFFER -> StripLine.WAITING_FOR
                others.all { it.state == ReadyState.BLOCKED } -> StripLine.WAITING_FOR
                others.size == 1 -> StripLine.ONE
                others.size <= 3 -> StripLine.SOME
                else -> StripLine.MANY
            }
            // Loading peers already shown as a tile get no chip.
            val chips = others.filterNot { it.id in tiled }
            // groupPct is the lowest pct only when every loading entry, self included, reports
            // one; for example 40 and 75 give 40. Play anyway needs the host, a held wait and 5000
            // ms of waiting.
            return LoadingStrip(
                line,
                others,
                if (pcts.size == loading.size) pcts.minOrNull() else null,
                commander && held && waitedMs >= 5000L,
                chips,
            )
        }
    }
}
