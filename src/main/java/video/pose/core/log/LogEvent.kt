package video.pose.core.log

/** One structured event. */
data class LogEvent(
    val at: Long,
    val type: EventType,
    val deviceId: String,
    val sessionId: String? = null,
    val cameraId: String? = null,
    val runId: String? = null,
    val captureId: String? = null,
    val assetId: String? = null,
    val details: Map<String, String> = emptyMap()
) {
    /**
     * A compact, human-readable one-liner for on-screen diagnostics. Session, camera, capture and
     * asset ids are cut to their last 8 characters; the run id is kept whole.
     */
    fun render(): String = buildString {
        append(type.name)
        // takeLast(8) returns the whole string when it is shorter. For example, "abcdef0123456789"
        // becomes session=23456789.
        sessionId?.let { append(" session=").append(it.takeLast(8)) }
        cameraId?.let  { append(" camera=").append(it.takeLast(8)) }
        runId?.let     { append(" run=").append(it) }
        captureId?.let { append(" capture=").append(it.takeLast(8)) }
        assetId?.let   { append(" asset=").append(it.takeLast(8)) }
        // Details follow the map's iteration order; kv keeps argument order because associate
        // builds a LinkedHashMap.
        details.forEach { (k, v) -> append(' ').append(k).append('=').append(v) }
    }

    /** Full one-liner including time and device, with no truncation. */
    fun renderFull(): String = buildString {
        append(type.name)
        // Raw milliseconds from the clock, unformatted.
        append(" at=").append(at)
        append(" device=").append(deviceId)
        sessionId?.let { append(" session=").append(it) }
        cameraId?.let  { append(" camera=").append(it) }
        runId?.let     { append(" run=").append(it) }
        captureId?.let { append(" capture=").append(it) }
        assetId?.let   { append(" asset=").append(it) }
        details.forEach { (k, v) -> append(' ').append(k).append('=').append(v) }
    }
}
