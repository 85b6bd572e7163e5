/*
 * Holds revocation values as Longs, either single values or keyed by string (members nested two
 * levels); every default is zero or empty, and copy() produces updated instances.
 */
package video.pose.core.control

data class Revocations(
    val allowOff: Long = 0,
    val controlOff: Long = 0,
    val groups: Map<String, Long> = emptyMap(),
    val members: Map<String, Map<String, Long>> = emptyMap(),
    val pairings: Map<String, Long> = emptyMap(),
    val cameraOff: Map<String, Long> = emptyMap(),
)
