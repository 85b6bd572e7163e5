package video.pose.app.album

object OwnLoad {
    /**
     * The line to show for [own] given [sync]; [OwnLine.NONE] when either is missing.
     */
    fun line(sync: WatchSync?, own: ReadyReport?, nowServerMs: Long): OwnLine {
        if (sync == null || own == null) return OwnLine.NONE
        return when (own.state) {
            // These states always give no line.
            ReadyState.READY, ReadyState.BLOCKED,
            ReadyState.OFFLINE, ReadyState.UNAVAILABLE,
            -> OwnLine.NONE
            ReadyState.ERROR -> OwnLine.FAILED
            else -> when {
                // Order matters: playing beats slow, and slow beats missing progress.
                sync.playingAt(nowServerMs) -> OwnLine.CATCHING_UP
                // A rebuffer that has lasted 30 seconds or more counts as slow.
                sync.reason == SyncReason.REBUFFER &&
                    nowServerMs - sync.requestedAtMs >= 30_000L -> OwnLine.SLOW
                // Without a progress percent the load shows as unknown, not loading.
                own.progressPct == null -> OwnLine.UNKNOWN
                else -> OwnLine.LOADING
            }
        }
    }
}
