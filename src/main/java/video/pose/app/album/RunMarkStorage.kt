package video.pose.app.album

/** Row and byte accounting for run-mark artifacts, with a write budget. */
object RunMarkStorage {
    /** Fixed per-row charge added to the text and drawing bytes. */
    const val ROW_OVERHEAD = 1536L

    /** Per-write overhead in bytes. */
    const val WRITE_OVERHEAD = 16 * 1024L

    data class Limits(
        val maxRows: Int = 20_000,
        val maxContentBytes: Long = 16_777_216L,
    )

    /** Bytes for one row created by a mark upsert. */
    fun rowBytes(text: String, drawing: String?): Long =
        ROW_OVERHEAD + text.toByteArray().size + (drawing?.toByteArray()?.size ?: 0)

    /** Budget starting from the current rows and content bytes of the owner and its confirmed-marks artifact. */
    internal suspend fun budget(
        dao: RunMarkDao,
        owner: String,
        limits: Limits,
    ) = Budget(
        dao = dao,
        owner = owner,
        limits = limits,
        rows = dao.rowCount(owner) + dao.rowCount(confirmedMarksOwner(owner)),
        content = dao.contentBytes(owner) + dao.contentBytes(confirmedMarksOwner(owner)),
    )

    class Budget internal constructor(
        private val dao: RunMarkDao,
        private val owner: String,
        private val limits: Limits,
        private var rows: Int,
        private var content: Long,
    ) {
        /**
         * Pruning runs at most once per budget, so later overflows fail without another database
         * pass.
         */
        private var pruned = false

        /** Reserves one row and [bytes]; the first time the row cap is hit, settled tombstones are pruned. */
        suspend fun take(bytes: Long): Boolean {
            if (rows + 1 > limits.maxRows && !pruned) {
                pruned = true
                // Asks for at least PRUNE_BATCH rows to free headroom: with rows at 20,000 and a
                // cap of 20,000, it requests 1,000, not 1.
                rows -= dao.pruneSettledTombstones(owner, maxOf(rows + 1 - limits.maxRows, PRUNE_BATCH))
            }
            // A refused reservation changes neither count, and rows and bytes are checked against
            // separate caps.
            if (rows + 1 > limits.maxRows || content + bytes > limits.maxContentBytes) return false
            rows++
            content += bytes
            return true
        }
    }

    private const val PRUNE_BATCH = 1_000
}
