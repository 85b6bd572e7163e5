package video.pose.app.pairing

import java.util.UUID
import kotlinx.serialization.decodeFromString
import video.pose.app.interval.IntervalCommandRow
import video.pose.app.interval.IntervalExecutionRow
import video.pose.app.interval.JournalRowChecks
import video.pose.app.interval.PoseV2Database
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.PreviewLease
import video.pose.core.interval.SessionIds

/**
 * Certifies that this camera holds no unpublished state owed to one peer.
 *
 * Each peer gets a paged scan over the camera's journal, state objects, preview
 * leases and rider ledgers, begun against the current settlement generation. A
 * certificate is issued only when the scan reaches its end, and [revalidate]
 * re-checks both the generation and the process that issued it. A row whose
 * attribution cannot be established withholds the certificate and is reported
 * through [diagnostics].
 *
 * Memory is O(peers): one scan cursor is kept per peer and dropped when the scan
 * ends or owed state is found.
 */
internal class PairingSettlement(
    private val db: PoseV2Database,
    private val self: String,
    /**
     * Receives a diagnostic kind together with its attributes.
     */
    private val diagnostics: (kind: String, attributes: Map<String, String>) -> Unit = { _, _ -> },
    private val pageSize: Int = PAGE,
    private val pagesPerPass: Int = PAGES_PER_PASS
) {
    init {
        // pagesPerPass of zero would skip the loop, and advance could then never return a
        // certificate.
        require(pageSize in 1..PAGE && pagesPerPass >= 1)
    }

    /**
     * Proof of one complete scan. Valid only within this process's lifetime and
     * only while [generation] is still current, which [revalidate] re-checks.
     */
    data class Certificate(
        val peer: String,
        val exchange: String,
        val generation: Long,
        val processStartId: String
    )

    private enum class Stage {
        ACTIVE_INTERVALS, PENDING_TIME_COMMANDS, UNPUBLISHED_COMMANDS,
        UNPUBLISHED_INTERVALS, PREVIEWS, CONTROLLER, DONE
    }

    private class Scan(val exchange: String, val generation: Long) {
        var stage = Stage.ACTIVE_INTERVALS
        var afterSession = ""
        var afterRun = ""
        var afterCommand = ""

        /**
         * Each stage reads a different table, so the cursors are cleared rather than carried into
         * it.
         */
        fun next(stage: Stage) {
            this.stage = stage
            afterSession = ""
            afterRun = ""
            afterCommand = ""
        }
    }

    private val scans = HashMap<String, Scan>()

    @Synchronized
    fun discard(peer: String) {
        scans.remove(peer)
    }

    /**
     * Advances [peer]'s scan by at most [pagesPerPass] pages. Returns a certificate
     * only when the scan reached its end; returns null when state is owed to [peer],
     * a row cannot be attributed, the settlement generation is missing or exhausted,
     * or the page budget ran out. A changed [exchange] restarts the scan rather than
     * inheriting it.
     */
    suspend fun advance(peer: String, exchange: String): Certificate? {
        val scan = synchronized(this) {
            scans[peer].takeIf { it?.exchange == exchange }
        } ?: run {
            // The generation is read only when a scan begins; a later change is caught only by
            // revalidate.
            val generation = db.channelDao().settlementGeneration()
                ?: return null.also { diagnostics("settlement_generation_missing", mapOf("peer" to peer)) }
            // A generation this close to the top is treated as exhausted; no scan starts and
            // nothing is reported.
            if (generation >= Long.MAX_VALUE - 1) return null
            Scan(exchange, generation).also { synchronized(this) { scans[peer] = it } }
        }

        repeat(pagesPerPass) {
            val owed = when (scan.stage) {
                Stage.ACTIVE_INTERVALS -> page(scan, peer, Stage.PENDING_TIME_COMMANDS) {
                    db.cameraJournalDao()
                        .activeIntervalPage(self, scan.afterSession, scan.afterRun, pageSize)
                        .map { Triple(it.sessionId, it.runId, "") to interval(it) }
                }
                Stage.PENDING_TIME_COMMANDS -> page(scan, peer, Stage.UNPUBLISHED_COMMANDS) {
                    db.cameraJournalDao()
                        .pendingTimeCommandPage(
                            self, scan.afterSession, scan.afterRun, scan.afterCommand, pageSize
                        )
                        .map { Triple(it.sessionId, it.runIdKey, it.commandId) to command(it) }
                }
                Stage.UNPUBLISHED_COMMANDS -> page(scan, peer, Stage.UNPUBLISHED_INTERVALS) {
                    db.stateObjectDao()
                        .pendingCommands(
                            self,
                            scan.afterSession.ifEmpty { null },
                            scan.afterRun,
                            scan.afterCommand,
                            pageSize
                        )
                        .map { Triple(it.sessionId, it.runIdKey, it.commandId) to command(it) }
                }
                Stage.UNPUBLISHED_INTERVALS -> page(scan, peer, Stage.PREVIEWS) {
                    db.stateObjectDao()
                        .pendingIntervals(
                            self, scan.afterSession.ifEmpty { null }, scan.afterRun, pageSize
                        )
                        .map { Triple(it.sessionId, it.runId, "") to interval(it) }
                }
                // Leases are not paged: all active ones are read in one step and the first owed or
                // undecodable lease decides the result.
                Stage.PREVIEWS -> {
                    // An undecodable lease cannot be attributed to any peer, so it
                    // withholds the certificate and is reported.
                    db.previewLeaseDao().active(self).firstNotNullOfOrNull {
                        val viewer = runCatching { json.decodeFromString<PreviewLease>(it.payloadJson).viewerDeviceId }
                            .getOrNull()
                        when {
                            viewer == null -> {
                                report(it.sessionId, it.previewId, "preview_undecodable")
                                "unattributable:${it.sessionId}:${it.previewId}"
                            }
                            viewer == peer -> "preview"
                            else -> null
                        }
                    }.also { scan.next(Stage.CONTROLLER) }
                }
                Stage.CONTROLLER -> {
                    // Pending rider deliveries or unpublished plans toward the peer
                    // are still owed.
                    when {
                        db.riderDeliveryDao().pendingToward(peer) -> "ledger"
                        db.riderPlanDao().unpublishedToward(self, peer) -> "plan"
                        else -> null
                    }.also { scan.next(Stage.DONE) }
                }
                // DONE is reached on the step after CONTROLLER, so with pagesPerPass 1 every stage
                // change and page uses a whole call and the certificate arrives on a later call.
                Stage.DONE -> {
                    discard(peer)
                    return Certificate(peer, exchange, scan.generation, PROCESS_START_ID)
                }
            }
            // Owed or unattributable state drops the scan, so the next call restarts at the first
            // stage under a freshly read generation.
            if (owed != null) {
                discard(peer)
                return null
            }
        }
        // Budget spent with nothing owed: the scan stays stored and the next call with the same
        // exchange resumes it.
        return null
    }

    /**
     * True only if [certificate] was issued by this process and the settlement
     * generation has not changed since it was issued.
     */
    suspend fun revalidate(certificate: Certificate): Boolean =
        certificate.processStartId == PROCESS_START_ID &&
            db.channelDao().settlementGeneration() == certificate.generation

    /**
     * Reads one page and moves the cursor past it, or on to [next] when the page is
     * short.
     * @return Returns null when this page owes nothing to [peer].
     */
    private suspend fun page(
        scan: Scan,
        peer: String,
        next: Stage,
        read: suspend () -> List<Pair<Triple<String, String, String>, Attribution>>
    ): String? {
        val rows = read()
        // Rows owned by other devices are skipped; one blocked row ends the page and is reported.
        rows.forEach { (key, attribution) ->
            when (attribution) {
                is Attribution.Owner -> if (attribution.device == peer) return "owed"
                is Attribution.Blocked -> {
                    report(key.first, key.second, attribution.reason)
                    return "unattributable"
                }
            }
        }
        // A short page ends the stage; a full page always costs one more read, so 256 rows at
        // pageSize 128 take three reads, the last one empty.
        if (rows.size < pageSize) {
            scan.next(next)
        } else {
            // The last row's key becomes the cursor passed to the next read of this stage.
            rows.last().first.let {
                scan.afterSession = it.first
                scan.afterRun = it.second
                scan.afterCommand = it.third
            }
        }
        return null
    }

    private fun report(session: String, key: String, reason: String) {
        diagnostics(
            "settlement_blocked_unattributed",
            mapOf("cameraId" to self, "sessionId" to session, "key" to key, "reason" to reason)
        )
    }

    private sealed interface Attribution {
        data class Owner(val device: String) : Attribution
        data class Blocked(val reason: String) : Attribution
    }

    /**
     * Attributes an interval row to its rider. A row that cannot be decoded, or whose
     * decoded contents contradict its own columns, is blocked.
     */
    private suspend fun interval(row: IntervalExecutionRow): Attribution {
        val decoded = runCatching { json.decodeFromString<IntervalExecution>(row.payloadJson) }.getOrNull()
            ?: return Attribution.Blocked("payload_undecodable")
        if (!JournalRowChecks.intervalMatches(self, row, decoded)) {
            return Attribution.Blocked("row_inconsistent")
        }
        return agree(row.sessionId, decoded.plan.riderDeviceId)
    }

    private suspend fun command(row: IntervalCommandRow): Attribution {
        val record = runCatching { json.decodeFromString<CommandRecord>(row.payloadJson) }.getOrNull()
            ?: return Attribution.Blocked("payload_undecodable")
        if (!JournalRowChecks.commandMatches(self, row, record)) {
            return Attribution.Blocked("row_inconsistent")
        }
        if (!JournalRowChecks.proofMatches(record)) return Attribution.Blocked("proof_inconsistent")
        val owner = record.command.issuerDeviceId
        // Commands this camera issued belong to the camera itself.
        if (owner == self) return Attribution.Owner(owner)
        return agree(row.sessionId, owner)
    }

    private suspend fun agree(session: String, decoded: String): Attribution {
        val fast = SessionIds.ownerOf(session)
        val stored = db.cameraJournalDao().sessionOwner(self, session)?.riderDeviceId
        // Nulls are dropped, then the remaining sources must name exactly one device: session id
        // "A", no stored owner and decoded "A" gives Owner A, while "A" against "B", or all three
        // null, is blocked.
        val distinct = listOfNotNull(fast, stored, decoded).distinct()
        return when {
            distinct.size != 1 -> Attribution.Blocked("contradictory_attribution")
            else -> Attribution.Owner(distinct.single())
        }
    }

    companion object {
        const val PAGE = 128
        const val PAGES_PER_PASS = 16

        /** Random per-process id; certificates from another process fail [revalidate]. */
        val PROCESS_START_ID: String = UUID.randomUUID().toString()

        /**
         * Decoding shares the JournalRowChecks configuration so the row checks see the same
         * values.
         */
        private val json = JournalRowChecks.json
    }
}
