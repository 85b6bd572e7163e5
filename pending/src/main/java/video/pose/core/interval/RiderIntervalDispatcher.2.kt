package video.pose.core.interval

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RiderIntervalDispatcher(
    private val transport: RiderIntervalTransport,
    private val ledger: RiderDeliveryLedger,
    private val sessions: RiderSessionService?,
    private val backendDeliveryMutex: Mutex,
    private val localRecovery: Mutex,
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long,
) {
    suspend fun openSession(targets: Set<String>): Pair<RiderSessionRecord, Job> {
        // Throws IllegalArgumentException when no session service is configured.
        val session = requireNotNull(sessions).open(targets)
        return session to dispatch(session.openIntents)
    }

    suspend fun extendSession(expected: RiderSessionRecord, camera: String): RiderSessionService.Extension {
        val result = requireNotNull(sessions).extend(expected, camera)
        // An extension is dispatched only while the updated record is still open.
        if (result is RiderSessionService.Extension.Extended && !result.record.closed) {
            dispatch(listOf(result.added))
        }
        return result
    }

    suspend fun withdrawQueued(camera: String): Int {
        var withdrawn = 0
        for (row in ledger.pendingToward(camera)) {
            val intent = row.intent
            // Skips any returned row whose intent targets a different camera.
            if (intent.targetCameraId != camera) continue
            val command = IntervalCommandWire.decode(intent.proof.canonicalCommand)
            // Only open and begin commands are withdrawn; any other queued command toward this
            // camera stays pending.
            if (command is OpenSession || command is BeginInterval) {
                // Counts a row only when the ledger reports it marked, so rows it declines to mark
                // are not counted.
                if (ledger.markBackendRejected(
                        intent.commandKey,
                        camera,
                        0,
                        "access_withdrawn"
                    )
                ) {
                    withdrawn++
                }
            }
        }
        return withdrawn
    }

    suspend fun closeSession(
        sessionId: String,
        persistDelivery: Boolean = false,
    ): Pair<RiderSessionRecord, Job> {
        val closed = requireNotNull(sessions).close(sessionId)
        // Close intents enter the ledger before dispatch starts when persistence is requested.
        if (persistDelivery) ledger.recordIntent(closed.closeIntents)
        return closed to dispatch(closed.closeIntents)
    }

    suspend fun localQuantum(
        maxRows: Int = 128,
        spent: () -> Boolean = { false },
    ): LocalQuantum {
        require(maxRows in 1..4096)
        // The localRecovery lock keeps local passes from overlapping.
        return localRecovery.withLock {
            localPass(
                maxRows,
                spent,
            )
        }
    }

}
