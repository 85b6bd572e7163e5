package video.pose.core.command

import java.io.IOException
import java.util.concurrent.CancellationException
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv

class CommandEngine(
    private val store: CommandStore,
    private val selfDeviceId: String,
    private val log: EventLog,
) {
    /**
     * True for this device's own unaccepted start when an unaccepted stop with the same session,
     * run and epoch is also pending.
     */
    private suspend fun waitingForStop(record: ControlCommandRecord): Boolean =
        record.type == "START_RUN" &&
            record.issuedByMe &&
            record.ownerDeviceId == selfDeviceId &&
            record.acceptedAt == null &&
            store.commands().any {
                it.type == "STOP_RUN" &&
                    it.issuedByMe &&
                    it.ownerDeviceId == selfDeviceId &&
                    it.sessionId == record.sessionId &&
                    it.runId == record.runId &&
                    it.epoch == record.epoch &&
                    it.acceptedAt == null
            }

    private fun retryOrder(records: List<ControlCommandRecord>): List<ControlCommandRecord> {
        val pendingStops = records.filter {
            it.type == "STOP_RUN" && it.issuedByMe && it.ownerDeviceId == selfDeviceId && it.acceptedAt == null
        }
        // A stop belongs to a start only when session, run and epoch all match.
        val stopsByRun = pendingStops.groupBy { Triple(it.sessionId, it.runId, it.epoch) }
        val emitted = mutableSetOf<String>()
        val ordered = mutableListOf<ControlCommandRecord>()
        // Only live unaccepted starts of this device pull their stops forward; abandoned or
        // rejected starts leave stops in input order.
        records.forEach { record ->
            // Pending stops of the same run are emitted ahead of their start.
            if (
                record.type == "START_RUN" &&
                record.issuedByMe &&
                record.ownerDeviceId == selfDeviceId &&
                record.acceptedAt == null &&
                !record.abandoned &&
                !record.backendSubmissionRejected
            ) {
                /**
                 * The key set makes each stop go out once, even if it is listed earlier or matches
                 * two starts.
                 */
                stopsByRun[Triple(record.sessionId, record.runId, record.epoch)].orEmpty().forEach { stop ->
                    if (emitted.add(stop.key)) ordered += stop
                }
            }
            // Other records keep input order, and a stop already pulled ahead is skipped here.
            if (emitted.add(record.key)) ordered += record
        }
        return ordered
    }

    private suspend fun <T> traceDeliveryCall(
        command: ControlCommandRecord,
        phase: String,
        call: suspend () -> T,
    ): T {
        val startedNanos = System.nanoTime()
        // Logging failures are swallowed so tracing never changes the call's result or exception.
        runCatching {
            log.log(EventType.INTERNET_LINK, command.sessionId, runId = command.runId, message = kv(
                "phase" to "$phase-begin",
                "commandId" to command.commandId,
                "type" to command.type,
                "elapsedMs" to 0,
            ))
        }
        var resultCode = "ok"
        var status: Int? = null
        var errorCode: String? = null
        return try {
            call()
        } catch (error: CancellationException) {
            resultCode = "cancelled"
            throw error
        } catch (error: ControlBackendException) {
            resultCode = "backend-error"
            status = error.status
            errorCode = error.code
            throw error
        } catch (error: IOException) {
            resultCode = "io-error"
            throw error
        } catch (error: Throwable) {
            resultCode = "backend-error"
            throw error
        } finally {
            // Integer division truncates, so 2_999_999 ns logs as 2 ms.
            val elapsedMillis = (System.nanoTime() - startedNanos) / 1_000_000L
            runCatching {
                log.log(EventType.INTERNET_LINK, command.sessionId, runId = command.runId, message = kv(
                    "phase" to "$phase-end",
                    "commandId" to command.commandId,
                    "type" to command.type,
                    "elapsedMs" to elapsedMillis,
                    "result" to resultCode,
                    "status" to status,
                    "code" to errorCode,
                ))
            }
        }
    }

}
