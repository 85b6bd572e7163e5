/*
 * Turns raw Camera2 integer values into readable labels. List-backed lookups use the value as an
 * index, while map and when lookups match exact values. A shared formatter handles values that
 * have no name and values that are missing.
 */
package video.pose.app.lab.clock

/** Readable names for raw Camera2 constant values, formatted as `NAME(value)`. */
object Camera2Names {
    private val CAPABILITIES = listOf(
        "BACKWARD_COMPATIBLE", "MANUAL_SENSOR", "MANUAL_POST_PROCESSING", "RAW",
        "PRIVATE_REPROCESSING", "READ_SENSOR_SETTINGS", "BURST_CAPTURE",
        "YUV_REPROCESSING", "DEPTH_OUTPUT", "CONSTRAINED_HIGH_SPEED_VIDEO",
        "MOTION_TRACKING", "LOGICAL_MULTI_CAMERA", "MONOCHROME", "SECURE_IMAGE_DATA",
        "SYSTEM_CAMERA", "OFFLINE_PROCESSING", "ULTRA_HIGH_RESOLUTION_SENSOR",
        "REMOSAIC_REPROCESSING", "DYNAMIC_RANGE_TEN_BIT", "STREAM_USE_CASE",
        "COLOR_SPACE_PROFILES",
    )
    private val LEVELS = mapOf(0 to "LIMITED", 1 to "FULL", 2 to "LEGACY", 3 to "LEVEL_3", 4 to "EXTERNAL")
    private val BASES = listOf("DEFAULT", "SENSOR", "MONOTONIC", "REALTIME", "CHOREOGRAPHER_SYNCED")

    /**
     * A null value yields absent, and a non-null value with no known name is shown as OTHER, so
     * named(null, 99) gives OTHER(99).
     */
    private fun named(name: String?, value: Int?) = value?.let { "${name ?: "OTHER"}($value)" } ?: "absent"

    fun capability(value: Int) = named(CAPABILITIES.getOrNull(value), value)
    fun hardwareLevel(value: Int?) = named(value?.let(LEVELS::get), value)
    fun timestampSource(value: Int?) = named(when (value) { 0 -> "UNKNOWN"; 1 -> "REALTIME"; else -> null }, value)
    /**
     * Any value other than null, 0 or -1 is labelled FRAMES with the number kept, so 4 gives
     * FRAMES(4).
     */
    fun syncMaxLatency(value: Int?) = named(when (value) { null -> null; 0 -> "PER_FRAME_CONTROL"; -1 -> "UNKNOWN"; else -> "FRAMES" }, value)
    fun timestampBase(value: Int) = named(BASES.getOrNull(value), value)
    fun readoutTimestamp(value: Int?) = named(when (value) { 0 -> "NOT_SUPPORTED"; 1 -> "HARDWARE"; else -> null }, value)
}
