/*
 * Version-1 camera telemetry payload; construction fails for any other version or a battery
 * reading outside 0..100.
 */
package video.pose.core.v2link

import kotlinx.serialization.Serializable

@Serializable
data class CameraTelemetry(val version: Int = 1, val batteryPercent: Int? = null) {
    init { require(version == 1 && (batteryPercent == null || batteryPercent in 0..100)) }
    companion object { const val CAPABILITY = "camera-telemetry-v1" }
}
