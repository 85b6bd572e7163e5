/*
 * Turns volume measurements into OK, FULL or UNAVAILABLE decisions for either starting a capture
 * session or writing a source of known size. Both capture and drain first reject missing or
 * inconsistent observations. They then sum the required bytes with overflow-checked add and mul,
 * fold metadata into the media requirement when the volumes are shared, and pass the totals to
 * decide. An overflowing or negative term yields FULL with reason unsatisfiable instead of
 * throwing.
 */
package video.pose.core.media

/**
 * Pure storage reservation policy. No Android types enter this object.
 */
object StorageReserve {

    /**
     * Rejects readings that cannot be true: block size and total must be positive, and available
     * <= free <= total; one failing volume makes the whole observation unusable.
     */
    fun consistent(v: StorageVolumeObservation): Boolean =
        v.allocationBlockBytes > 0L &&
            v.totalBytes > 0L &&
            v.availableBytes >= 0L &&
            v.freeBytes >= 0L &&
            v.availableBytes <= v.freeBytes &&
            v.freeBytes <= v.totalBytes

    /**
     * Whether media and metadata live on the same volume. A missing volume id on
     * either side is treated as shared.
     */
    fun shared(o: StorageObservation): Boolean {
        val media = o.media.volumeId
        val metadata = o.metadata.volumeId
        // Defaulting to shared is the stricter case, since decide then tests the combined
        // requirement against the smaller available figure of the two volumes.
        return media == null || metadata == null || media == metadata
    }

    /**
     * Per-write block-rounding allowance on the media volume: per-write limit times
     * the block-size slack, but never less than the configured minimum rounding.
     */
    fun rounding(policy: StorageReservePolicy, demand: StorageDemand, blockBytes: Long): Long? {
        if (blockBytes <= 0L) return null
        // With writeLimit 4 and 4096-byte blocks, each write may waste up to 4095 bytes, giving
        // 16380, which the default 1 MiB minimum then replaces.
        val perWrite = mul(demand.writeLimit.toLong(), blockBytes - 1L) ?: return null
        return maxOf(policy.minRoundingBytes, perWrite)
    }

    /**
     * Evaluates whether starting one recording session keeps both volumes above
     * reserve, including rounding and same-volume overlap.
     */
    fun capture(
        policy: StorageReservePolicy,
        demand: StorageDemand,
        observation: StorageObservation?,
    ): StorageDecision {
        val o = usable(observation) ?: return unusable(observation)
        val shared = shared(o)
        val h = rounding(policy, demand, o.media.allocationBlockBytes)
        // With default base, a 100_000_000 limit, 2 tracks and 1 MiB rounding: 1_073_741_824 +
        // 100_000_000 + 200_000_000 + 1_048_576 = 1_374_790_400.
        val demandHeadroom = add(policy.baseBytes, demand.admittedByteLimit,
            mul(demand.tracks.toLong(), demand.admittedByteLimit), h)
        var media = demandHeadroom
        var metadata: Long?
        if (shared) {
            media = add(media, policy.metadataBytes)
            metadata = media
        } else {
            metadata = policy.metadataBytes
        }
        if (media == null || metadata == null) {
            return StorageDecision(StorageVerdict.FULL, "unsatisfiable", o, shared, null, null, h)
        }
        // A low-storage flag on either volume forces FULL even when the byte counts would pass,
        // but the computed requirements are still reported.
        if (o.media.systemLow || o.metadata.systemLow) {
            return StorageDecision(
                StorageVerdict.FULL, "system_low", o, shared, media, metadata, h,
            )
        }
        return decide(o, shared, media, metadata, h)
    }

    /**
     * Evaluates whether a source of the given size can be written to the media
     * volume while keeping both volumes above reserve.
     */
    fun drain(
        policy: StorageReservePolicy,
        sizeBytes: Long,
        observation: StorageObservation?,
    ): StorageDecision {
        val o = usable(observation) ?: return unusable(observation)
        val shared = shared(o)
        val block = o.media.allocationBlockBytes
        // Ceiling division: 5000 bytes on 4096-byte blocks is 2 blocks, or 8192 bytes. block is
        // positive here because usable already checked consistency.
        val blocks = if (sizeBytes <= 0L) 0L else (sizeBytes - 1L) / block + 1L
        val logical = mul(blocks, block)
        var media = add(logical, policy.baseBytes)
        var metadata: Long?
        if (shared) {
            media = add(media, policy.metadataBytes)
            metadata = media
        } else {
            metadata = policy.metadataBytes
        }
        if (sizeBytes < 0L || media == null || metadata == null) {
            return StorageDecision(StorageVerdict.FULL, "unsatisfiable", o, shared, null, null, null)
        }
        // Unlike capture, drain has no rounding term and does not consult systemLow.
        return decide(o, shared, media, metadata, null)
    }

    private fun decide(
        o: StorageObservation,
        shared: Boolean,
        requiredMedia: Long,
        requiredMetadata: Long,
        h: Long?,
    ): StorageDecision {
        val enough = if (shared) {
            minOf(o.media.availableBytes, o.metadata.availableBytes) >= requiredMedia
        } else {
            o.media.availableBytes >= requiredMedia && o.metadata.availableBytes >= requiredMetadata
        }
        return StorageDecision(
            if (enough) StorageVerdict.OK else StorageVerdict.FULL,
            if (enough) "ok" else "below_reserve",
            o,
            shared,
            requiredMedia,
            requiredMetadata,
            h,
        )
    }

    private fun usable(o: StorageObservation?): StorageObservation? =
        o?.takeIf { consistent(it.media) && consistent(it.metadata) }

    /**
     * A null observation reports probe_failed and an inconsistent one probe_inconsistent, with
     * shared and all byte fields left null.
     */
    private fun unusable(o: StorageObservation?): StorageDecision =
        StorageDecision(
            StorageVerdict.UNAVAILABLE,
            if (o == null) "probe_failed" else "probe_inconsistent",
            o,
            null,
            null,
            null,
            null,
        )

    private fun add(vararg terms: Long?): Long? {
        var sum = 0L
        for (t in terms) {
            // Testing against MAX_VALUE - t before adding catches overflow without wrapping.
            if (t == null || t < 0L || sum > Long.MAX_VALUE - t) return null
            sum += t
        }
        return sum
    }

    private fun mul(a: Long, b: Long): Long? {
        if (a < 0L || b < 0L) return null
        if (a == 0L || b == 0L) return 0L
        // Zero operands return early, so b is never 0 in this division.
        return if (a <= Long.MAX_VALUE / b) a * b else null
    }
}
