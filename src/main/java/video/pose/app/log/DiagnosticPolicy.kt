package video.pose.app.log

import java.security.MessageDigest
import video.pose.core.log.EventType
import video.pose.core.log.LogEvent

/**
 * Decides which events are kept, which are reported as failures, and which fields leave the
 * device. Ids are hashed, and free text is copied only from fixed vocabularies.
 */
object DiagnosticPolicy {
    // Event types that are always reported as failures.
    val failures: Set<EventType> = setOf(
        EventType.COMMAND_TIMEOUT,
        EventType.ASSET_VERIFY_FAILED,
        EventType.PROXY_FAILED,
        EventType.PROTOCOL_ERROR,
        EventType.STOP_RETRY,
        EventType.CALL_MEDIA_RELEASE_UNPROVED,
    )

    // Auth failures are reported only for these reasons.
    private val reportedAuthFailures = setOf("bad-mac")

    // Media reconciliation is reported only for these actions.
    private val mediaFailures = setOf(
        "source-read-failed",
        "export-failed",
        "relocate-rejected",
        "lost",
    )

    // These local word sets preserve exact diagnostic identity without exposing application text.
    private val numbers = setOf(
        "have", "size", "bytes", "runNumber",
        "durationMs", "idleMs", "timeoutMs", "cleared", "captures", "pending", "attempt", "assets",
        "count", "expected", "found",
    )

    private val codes = setOf(
        // Original, proxy, thumbnail, and metadata asset kinds.
        "ORIGINAL", "PROXY", "THUMBNAIL", "METADATA",

        // Fixed command vocabulary and bounded probe noun.
        "START_RUN", "STOP_RUN", "ARM_RUN", "probe",

        // Fixed reasons only. Peer-supplied phase or failure names stay local.
        "network-changed", "receipt-write-failed", "background-enqueue-failed",

        // Stable device classifiers and media disposition states.
        "SOURCE_UNAVAILABLE", "SOURCE_CHANGED", "bad-mac", "source-read-failed",
        "export-failed", "gallery-entry-inaccessible", "sources-restored", "asset-missing",
        "relocate-rejected", "relocated", "exported", "moved-to-gallery", "resume-postprocess",
        "finalized-after-crash", "lost", "deleted", "orphan-recovered",
    )

    fun include(event: LogEvent): Boolean =
        // Successful chunks are too numerous to include.
        event.type != EventType.CHUNK_COMPLETE &&
            // Scheduler placement metadata is numerous and is never a failure signal.
            event.type != EventType.SCHEDULER_PLAN

    /**
     * A missing reason or action gives null, which is never in these sets, so those events are not
     * reported.
     */
    fun report(event: LogEvent): Boolean =
        event.type in failures ||
            (event.type == EventType.AUTH_FAILED && event.details["reason"] in reportedAuthFailures) ||
            (event.type == EventType.MEDIA_RECONCILED && event.details["action"] in mediaFailures)

    fun data(event: LogEvent): Map<String, String> {
        // device_ref is always present. The other refs appear only when their id is non-null. The
        // same id always gives the same 24-character hex ref.
        val values = linkedMapOf("device_ref" to reference(event.deviceId))
        listOf(
            "session_ref" to event.sessionId,
            "camera_ref" to event.cameraId,
            "run_ref" to event.runId,
            "capture_ref" to event.captureId,
            "asset_ref" to event.assetId,
        ).forEach { (key, value) -> value?.let { values[key] = reference(it) } }
        values["event_time_ms"] = event.at.toString()
        event.details.forEach { (key, value) ->
            when {
                // A counter whose value is not an integer, e.g. "12.5" or "n/a", is dropped rather
                // than copied.
                key in numbers && value.toLongOrNull() != null -> values[key] = value
                // Only listed values pass, e.g. reason "network-changed" is kept and any other
                // reason is dropped. Keys in neither set are never copied.
                key in setOf("type", "command", "phase", "reason", "action") && value in codes ->
                    values[key] = value
            }
        }
        if (event.type == EventType.RESOURCE_WARNING) {
            // Only the named thermal level is kept, never the warning text itself.
            val warnings = event.details["warnings"] ?: ""
            // Levels run from most to least severe, so if the text names several, the highest
            // wins.
            listOf("CRITICAL", "SEVERE", "SERIOUS", "MODERATE", "LIGHT")
                .firstOrNull { "Device hot ($it)" in warnings }
                ?.let { values["thermal"] = it }
        }
        return values
    }

    // First 12 bytes of the SHA-256 of the id, as hex.
    private fun reference(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .take(12)
            .joinToString("") { byte -> "%02x".format(byte) }
}
