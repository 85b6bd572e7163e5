/*
 * Stamps each event with the clock's current millisecond time and this log's device id, then
 * passes it straight to the sink, with no buffering or filtering in between.
 */
package video.pose.core.log

import video.pose.core.util.Clock

class EventLog(
    private val deviceId: String,
    private val clock: Clock,
    private val sink: EventSink
) {
    /** Emit one event. */
    fun log(
        type: EventType,
        sessionId: String? = null,
        cameraId: String? = null,
        runId: String? = null,
        captureId: String? = null,
        assetId: String? = null,
        details: Map<String, String> = emptyMap()
    ) {
        // The sink is called synchronously on the caller's thread, and any exception it throws
        // reaches the caller of log.
        sink.emit(
            LogEvent(
                at = clock.nowMillis(),
                type = type,
                deviceId = deviceId,
                sessionId = sessionId,
                cameraId = cameraId,
                runId = runId,
                captureId = captureId,
                assetId = assetId,
                details = details
            )
        )
    }
}

/** Details as a map of strings, dropping null values. */
fun kv(vararg pairs: Pair<String, Any?>): Map<String, String> =
    pairs.filter { it.second != null }.associate { it.first to it.second.toString() }
