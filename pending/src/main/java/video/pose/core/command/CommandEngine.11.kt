package video.pose.core.command

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.core.model.StartIntent
import video.pose.core.model.StopIntent
import video.pose.core.util.Clock

class CommandEngine(
 private val store: CommandStore,
 private val selfDeviceId: String,
 private val clock: Clock,
) {
    /** Counts and keys gathered by one reconcile pass. */
    data class Reconciliation(
        val fetched: Int = 0,
        val executed: Int = 0,
        val receiptsSubmitted: Int = 0,
        val deduplicated: Int = 0,
        val deferred: Int = 0,
        val abandoned: Int = 0,
        val fetchedKeys: Set<CommandKey> = emptySet(),
        val newReceiptKeys: Set<CommandKey> = emptySet(),
    )

    // -- Fence + ingest -----------------------------------------------------------

    /** Target match + session fence for a command. Returns a reason, or null when in-fence
     *  (also when the session is not known locally). */
    private suspend fun fence(record: ControlCommandRecord): String? {
        if (selfDeviceId !in record.targets) return "not a target of this command"
        /**
         * The target check runs before the session lookup, so a non-target is rejected even for an
         * unknown session.
         */
        val session = store.session(record.sessionId) ?: return null
        if (session.closedAt != null) return "session_closed"
        /**
         * An equal epoch is in-fence; only an older one is stale.
         */
        if (record.epoch < session.epoch) return "stale_epoch"
        return null
    }

    /** Deterministic receipt id per command and device. */
    private fun receiptId(record: ControlCommandRecord): String =
        "rcp_${record.commandId}_$selfDeviceId"

    // -- Reconcile ----------------------------------------------------------------

    private suspend fun persist(record: ControlCommandRecord): ControlCommandRecord {
        store.save(record)
        return record
    }

    /**
     * Adopt a server projection into the local record: ack becomes at least 2 when the
     * projection is durably accepted (1 otherwise), acceptedAt and state come from the
     * projection, and its receipts are merged over the known ones. Receipts that fail to
     * decode are skipped.
     */
    private fun adopt(record: ControlCommandRecord, projection: CommandProjection): ControlCommandRecord {
        // A receipt that fails to decode drops only that target's entry, not the whole projection.
        val receipts = projection.receipts.mapNotNull { (target, json) ->
            runCatching {
                target to lenientJson.decodeFromJsonElement(ExecutionReceipt.serializer(), json)
            }.getOrNull()
        }.toMap()
        // ack only rises: a record at 2 stays 2 when a later projection is not durably accepted.
        // Projection receipts replace known ones for the same target.
        return record.copy(
            ack = maxOf(record.ack, if (projection.durablyAccepted) 2 else 1),
            acceptedAt = projection.acceptedAt ?: record.acceptedAt,
            state = projection.state,
            targetReceipts = record.targetReceipts + receipts,
        )
    }
    private fun adoptFetched(known: ControlCommandRecord?, p: CommandProjection): ControlCommandRecord {
        // A known local record is kept as the base. A new one with no targets is aimed at this
        // device, and falls back to the current time when acceptedAt is missing.
        val base = known ?: ControlCommandRecord(
            p.sessionId,
            p.runId,
            p.commandId,
            p.epoch,
            p.issuerDeviceId,
            if (p.targets.isEmpty()) setOf(selfDeviceId) else p.targets,
            p.type,
            p.payload,
            p.acceptedAt ?: clock.nowMillis(),
            p.issuerDeviceId == selfDeviceId,
        )
        
        return adopt(base, p)
    }
    private suspend fun adoptSession(e: ControlBackendException) {
        // Only a conflict that carries a session updates the local session record.
        val s = e.conflictSession ?: return
        store.saveSession(ControlSessionRecord(s.sessionId, s.owner, s.epoch, s.targets, s.openedAt, s.closedAt))
    }

    companion object {
        /** Builds the STOP_RUN command for [intent]; [reason] is carried in the payload. */
        fun stopCommand(
            intent: StopIntent,
            epoch: Int,
            reason: String = "RIDER",
        ): ControlCommandRecord = ControlCommandRecord(
            intent.sessionId,
            intent.runId,
            intent.requestId,
            epoch,
            intent.ownerDeviceId,
            intent.targetDeviceIds,
            "STOP_RUN",
            JsonObject(mapOf("reason" to JsonPrimitive(reason))),
            intent.createdAt,
            true,
        )

        /**
         * Builds the START_RUN command for [intent]; the request id becomes the command id.
         */
        fun startCommand(
            intent: StartIntent,
            epoch: Int,
        ): ControlCommandRecord = ControlCommandRecord(
            intent.sessionId,
            intent.runId,
            intent.requestId,
            epoch,
            intent.ownerDeviceId,
            intent.targetDeviceIds,
            "START_RUN",
            JsonObject(
                mapOf(
                    "maxDurationMs" to JsonPrimitive(intent.maxDurationMs),
                    "startAtRiderTime" to JsonPrimitive(intent.startAtRiderTime),
                ),
            ),
            intent.createdAt,
            true,
        )
    }
}
