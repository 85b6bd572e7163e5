/*
 * Finds the mapping for one source device, source boot and camera boot, or null.
 */
package video.pose.core.interval

interface TrustedTimeMappingStore {
    fun find(
        sourceDeviceId: String,
        sourceBootId: String,
        cameraBootId: String,
    ): TrustedTimeMapping?
}
