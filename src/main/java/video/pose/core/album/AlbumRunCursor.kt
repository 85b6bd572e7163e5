package video.pose.core.album

/** Sort key of an album run. */
data class AlbumRunCursor(
    val dated: Boolean,
    val wallEpochMs: Long,
    val sessionId: String,
    val runId: String,
) : Comparable<AlbumRunCursor> {

    /**
     * Negating wallEpochMs cannot overflow, because it is always 0 or inside the window.
     */
    override fun compareTo(other: AlbumRunCursor): Int = ORDER.compare(this, other)

    companion object {
        /** Newest dated rows first, with undated rows after every dated one. */
        private val ORDER: Comparator<AlbumRunCursor> =
            compareBy({ !it.dated }, { -it.wallEpochMs }, { it.sessionId }, { it.runId })

        /**
         * Untrusted or out-of-range epochs become undated, never clamped: clamping would synthesize
         * a date and turn an unknown into a placement.
         */
        fun of(
            wallEpochMs: Long?,
            trusted: Boolean,
            sessionId: String,
            runId: String,
        ): AlbumRunCursor {
            // Bounds are epoch milliseconds, and until excludes its end, so 7258118400000 is the
            // last dated value. An untrusted clock drops even an in-range value.
            val date = wallEpochMs?.takeIf { epoch ->
                trusted && epoch in 1577836800000L until 7258118400001L
            }
            // Undated cursors store 0, so ORDER falls through to sessionId and runId; of(null,
            // true, "s", "r") gives dated=false, wallEpochMs=0.
            return AlbumRunCursor(
                dated = date != null,
                wallEpochMs = date ?: 0L,
                sessionId = sessionId,
                runId = runId,
            )
        }

        fun of(plan: LocalRiderPlan): AlbumRunCursor =
            of(plan.createdWallEpochMs, plan.clockTrusted, plan.sessionId, plan.runId)

        fun of(run: ServerRun): AlbumRunCursor =
            of(run.createdWallEpochMs, run.dateQuality.vouched, run.sessionId, run.runId)
    }
}
