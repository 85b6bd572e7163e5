/*
 * Converts a time anchor from a source device and boot into the camera boot's elapsed-time scale.
 * A zero-offset mapping is used when the source is the camera in the same boot, and a stored
 * trusted mapping otherwise. Any mismatch, overflow or excess uncertainty yields null.
 */
package video.pose.core.interval

class IntervalTimeMapper(
    private val cameraDeviceId: String,
    private val mappings: TrustedTimeMappingStore,
    private val maxUncertaintyMs: Long = 5_000,
    private val driftPpm: Int = 100,
) {
    init {
        require(maxUncertaintyMs >= 0 && driftPpm in 0..10_000)
    }

    fun map(sourceDeviceId: String, anchor: TimeAnchor, cameraBootId: String): MappedInstant? {
        val mapping = if (sourceDeviceId == cameraDeviceId && anchor.bootId == cameraBootId) {
            TrustedTimeMapping(sourceDeviceId, anchor.bootId, cameraBootId, 0, 0)
        } else {
            mappings.find(sourceDeviceId, anchor.bootId, cameraBootId) ?: return null
        }
        // Rejects a stored mapping whose identifiers differ from those requested.
        if (mapping.sourceDeviceId != sourceDeviceId ||
            mapping.sourceBootId != anchor.bootId ||
            mapping.cameraBootId != cameraBootId
        ) return null
        val elapsed = try {
            checkedAdd(anchor.elapsedMs, mapping.cameraMinusSourceMs)
        } catch (_: ArithmeticException) {
            return null
        }
        // Mapping uncertainty comes from TimeMappingMath at the mapped time and driftPpm.
        val mappingUncertainty = TimeMappingMath.uncertaintyAt(mapping, elapsed, driftPpm)
        val uncertainty = try {
            checkedAdd(anchor.uncertaintyMs, mappingUncertainty)
        } catch (_: ArithmeticException) {
            return null
        }
        // Example: anchor uncertainty 1,000 plus mapping uncertainty 4,500 gives 5,500, which is
        // over the default 5,000, so the result is null.
        if (uncertainty > maxUncertaintyMs) return null
        return MappedInstant(cameraBootId, elapsed, uncertainty)
    }
}

/** [a] + [b], throwing ArithmeticException on overflow instead of wrapping. */
internal fun checkedAdd(a: Long, b: Long): Long = Math.addExact(a, b)
