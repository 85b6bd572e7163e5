package video.pose.core.command

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.util.Clock

class CommandEngine(
    private val backend: ControlBackend,
    private val selfDeviceId: String,
    private val clock: Clock,
    private val log: EventLog,
) {
    /**
     * Pushes the local receipt for a delivered command and marks it accepted. A
     * receipt the backend already recorded is adopted; a command rejected for a
     * stale epoch is re-bound to the current epoch and submitted once more.
     */
    private suspend fun submit(
        record: ControlCommandRecord,
        retryOnEpoch: Boolean,
    ): ControlCommandRecord {
        val receipt = record.receipt ?: return record
        // An accepted receipt is never resent.
        if (record.receiptAcceptedAt != null) return record
        return try {
            val projection = traceDeliveryCall(record, "command-receipt") {
                backend.putReceipt(record.key, selfDeviceId, receipt, record)
            }
            persist(
                adopt(record, projection).copy(
                    receiptAcceptedAt = clock.nowMillis(),
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation propagates unchanged and is never recorded as a result code.
            throw e
        } catch (e: ControlBackendException) {
            val serverVersion = e.conflictCommand
            when {
                e.code == "receipt_conflict" && serverVersion != null -> {
                    val theirs = serverVersion.receipts[selfDeviceId]?.let { receiptElement ->
                        runCatching {
                            lenientJson.decodeFromJsonElement(ExecutionReceipt.serializer(), receiptElement)
                        }.getOrNull()
                    }
                    // Falls back to the server's command state when no receipt for this device
                    // exists or it fails to decode.
                    val outcome = theirs?.outcome ?: serverVersion.state
                    log.log(
                        EventType.CONTROL_RECEIPT,
                        sessionId = record.sessionId,
                        runId = record.runId,
                        data = kv("commandId" to record.commandId, "note" to "adopted recorded receipt", "outcome" to outcome),
                    )
                    persist(
                        adopt(record, serverVersion).copy(
                            receipt = theirs ?: receipt,
                            receiptAcceptedAt = clock.nowMillis(),
                            lastResultCode = "receipt_conflict",
                        ),
                    )
                }
                e.code == "payload_conflict" && serverVersion != null ->
                    persist(adopt(record, serverVersion).copy(lastResultCode = "payload_conflict"))
                else -> {
                    adoptSession(e)
                    val session = e.conflictSession
                    // Retries only while the server session is still open and its epoch really
                    // differs from the command's.
                    if (e.code == "stale_epoch" && session != null && session.closedAt == null &&
                        session.epoch != record.epoch && retryOnEpoch
                    ) {
                        // The epoch is persisted before resubmitting, and retryOnEpoch=false
                        // limits this to one retry, so a second stale_epoch records its code
                        // instead of looping.
                        submit(persist(record.copy(epoch = session.epoch)), retryOnEpoch = false)
                    } else {
                        // Without an error code this stores, for example, "http_503".
                        persist(record.copy(lastResultCode = e.code ?: "http_${e.status}"))
                    }
                }
            }
        } catch (e: IOException) {
            // receiptAcceptedAt stays null, so a later submit pushes the receipt again.
            persist(record.copy(lastResultCode = "unreachable: ${e.message}"))
        }
    }
}
