/*
 * Decides whether a write of a given byte count fits on storage while keeping the reserve floors
 * that StorageReserve reports. Missing observation or floors deny the write.
 */
package video.pose.app.chat

import video.pose.core.media.StorageDemand
import video.pose.core.media.StorageObservation
import video.pose.core.media.StorageReserve
import video.pose.core.media.StorageReservePolicy

internal object ChatCapacity {
    fun allows(bytes: Long, demand: StorageDemand, observation: StorageObservation?): Boolean {
        // Negative sizes are denied outright.
        if (bytes < 0) return false
        val probe = StorageReserve.capture(StorageReservePolicy(), demand, observation)
        if (!probe.ok) return false
        val current = observation ?: return false
        val mediaFloor = probe.requiredMediaBytes ?: return false
        val metadataFloor = probe.requiredMetadataBytes ?: return false
        return if (probe.sharedVolume == true) {
            // On a shared volume only the media floor applies, to the smaller free figure; media
            // 1000, metadata 900, floor 300 allows up to 600 bytes.
            val available = minOf(current.media.availableBytes, current.metadata.availableBytes)
            available >= mediaFloor && bytes <= available - mediaFloor
        } else {
            // Separate volumes must each meet their floor, and the write must fit within metadata
            // headroom.
            current.media.availableBytes >= mediaFloor &&
                current.metadata.availableBytes >= metadataFloor &&
                bytes <= current.metadata.availableBytes - metadataFloor
        }
    }
}
