package video.pose.core.interval

/**
 * Durable store of delivery *evidence*.
 *
 * A ledger can also report a pending intent as withdrawn ([withdrawn]) without ever claiming the
 * backend accepted it: withdrawal is a mark beside the intent, never a delivery state.
 */
interface RiderDeliveryLedger {
    /** Durably record delivery intents. */
    suspend fun recordIntent(intents: Collection<RiderDeliveryIntent>)

    /** The backend acknowledged this intent: record it as accepted. */
    suspend fun markBackendAccepted(commandKey: IntervalCommandKey, targetCameraId: String, sequence: Long): Boolean

    suspend fun markBackendRejected(commandKey: IntervalCommandKey, targetCameraId: String, status: Int, code: String?): Boolean

    /**
     * The UNACCEPTED (pending/replayable) intents targeting [camera], in ascending ordinal order.
     */
    suspend fun pendingToward(camera: String): List<RiderDeliveryRow> {
        val rows = ArrayList<RiderDeliveryRow>()
        var after = 0L
        do {
            val page = unaccepted(after, 128)
            rows.addAll(page.filter { it.intent.targetCameraId == camera })
            // The cursor advances over the whole page before filtering by camera, so a full page
            // with no matches still moves on. An empty page ends the scan.
            after = page.lastOrNull()?.ordinal ?: break
        } while (page.size >= 128)
        return rows
    }

    /** True once the backend has accepted the matching command. */
    suspend fun backendAccepted(commandKey: IntervalCommandKey, targetCameraId: String): Boolean = false

    /** True once the matching pending intent has been withdrawn. */
    suspend fun withdrawn(commandKey: IntervalCommandKey, targetCameraId: String): Boolean = false

    /** Bounded, ordinal-paged drain reads. */
    suspend fun all(afterOrdinal: Long, limit: Int): List<RiderDeliveryRow>

    suspend fun unaccepted(afterOrdinal: Long, limit: Int): List<RiderDeliveryRow>

    /**
     * The newest diagnostic rows that arrived strictly before [beforeOrdinal]. Pages the ledger in
     * ascending ordinal order but retains only the NEWEST `limit` rows, newest first.
     */
    suspend fun newest(beforeOrdinal: Long, limit: Int): List<RiderDeliveryRow> {
        // Ordinals start at 1, so a bound below 1 could match no row; a bad bound or limit throws
        // IllegalArgumentException.
        require(beforeOrdinal >= 1L && limit in 1..128)
        val kept = ArrayList<RiderDeliveryRow>()
        var after = 0L
        do {
            val page = all(after, 128)
            kept.addAll(page.filter { it.ordinal < beforeOrdinal })
            after = page.lastOrNull()?.ordinal ?: break
        } while (page.size >= 128 && after < beforeOrdinal)
        // Rows were gathered in ascending order, so takeLast keeps the newest. For example, with
        // rows 1..300, beforeOrdinal 200 and limit 3, this returns 199, 198, 197.
        return kept.takeLast(limit).asReversed()
    }

    /**
     * The newest proof-bearing terminal intents (end of interval or session close), optionally
     * considering only rows the backend has not already accepted.
     */
    suspend fun newestSafety(limit: Int, unacceptedOnly: Boolean = false): List<RiderDeliveryRow> {
        require(limit in 1..128)
        val kept = ArrayList<RiderDeliveryRow>()
        var after = 0L
        do {
            val page = if (unacceptedOnly) unaccepted(after, 128) else all(after, 128)
            kept.addAll(page.filter {
                // Every scanned row's command is decoded, and the scan covers the entire ledger
                // whatever the limit is.
                val command = IntervalCommandWire.decode(it.intent.proof.canonicalCommand)
                command is EndInterval || command is CloseSession
            })
            val next = page.lastOrNull()?.ordinal ?: break
            after = next
        } while (page.size >= 128)
        return kept.takeLast(limit).asReversed()
    }

    /**
     * Every row of [sessionId] in ascending ordinal order with its delivery state: rows still
     * unaccepted are PENDING, the rest are ACCEPTED or REJECTED by [backendAccepted].
     */
    suspend fun session(sessionId: String): List<Pair<RiderDeliveryRow, RiderDeliveryState>> {
        // Pending ordinals are collected in a full pass first, so that a row's state does not
        // depend on where the second pass has reached.
        val waiting = HashSet<Long>()
        var after = 0L
        do {
            val page = unaccepted(after, 128)
            page.mapTo(waiting) { it.ordinal }
            after = page.lastOrNull()?.ordinal ?: break
        } while (page.size >= 128)
        val rows = ArrayList<Pair<RiderDeliveryRow, RiderDeliveryState>>()
        after = 0L
        do {
            val page = all(after, 128)
            for (row in page) {
                if (row.intent.commandKey.sessionId != sessionId) continue
                val state = when {
                    row.ordinal in waiting -> RiderDeliveryState.PENDING
                    // A row that is neither pending nor accepted is reported as REJECTED.
                    backendAccepted(row.intent.commandKey, row.intent.targetCameraId) -> RiderDeliveryState.ACCEPTED
                    else -> RiderDeliveryState.REJECTED
                }
                rows.add(row to state)
            }
            after = page.lastOrNull()?.ordinal ?: break
        } while (page.size >= 128)
        return rows
    }

    /** ACCEPTED once the backend has accepted the matching command, otherwise unknown. */
    suspend fun state(commandKey: IntervalCommandKey, targetCameraId: String): RiderDeliveryState? =
        if (backendAccepted(commandKey, targetCameraId)) RiderDeliveryState.ACCEPTED else null
}
