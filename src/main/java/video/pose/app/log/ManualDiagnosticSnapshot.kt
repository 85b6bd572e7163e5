/*
 * Builds a redacted timeline of recent events, dropping credential-like detail keys and masking
 * credential assignments inside values.
 */
package video.pose.app.log

import video.pose.core.log.LogEvent

/**
 * Ltk and key match only as whole underscore-separated parts, so key_id is dropped but keyboard is
 * kept.
 */
private val credentialKeys = Regex(
    "(?i)(token|secret|password|credential|authorization|bearer|apikey|api_key|(^|_)ltk($|_)|(^|_)key($|_))",
)

// A credential can also appear inside a value, so values are redacted as well as keys.
private val credentialValues = Regex(
    "(?i)\\b(token|secret|password|authorization|bearer|ltk|api[_-]?key)\\s*[:=]\\s*[^\\s,;]+",
)

/**
 * For example, "Bearer: abc" becomes "Bearer=<redacted>", keeping the matched word's case.
 */
fun diagnosticValue(value: String, limit: Int = 1_200): String =
    value.take(limit).replace(credentialValues) { match ->
        "${match.groupValues[1]}=<redacted>"
    }

/**
 * Only the last 120 events are included, and null ids are omitted rather than written.
 */
fun diagnosticTimeline(events: List<LogEvent>): List<Map<String, Any>> =
    events.takeLast(120).map { event ->
        buildMap<String, Any> {
            put("time", event.at)
            put("type", event.type.name)
            event.sessionId?.let { put("session", it) }
            event.runId?.let { put("run", it) }
            event.cameraId?.let { put("camera", it) }
            event.captureId?.let { put("capture", it) }
            event.assetId?.let { put("asset", it) }
            put(
                "details",
                event.details
                    .filterKeys { !credentialKeys.containsMatchIn(it) }
                    .mapValues { (_, value) -> diagnosticValue(value) },
            )
        }
    }
