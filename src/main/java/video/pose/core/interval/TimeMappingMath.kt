/*
 * Turns one probe/echo round trip into a rider-to-camera clock offset with an error bound. That
 * bound then grows by a parts-per-million drift allowance as camera time moves away from the
 * measurement. Competing samples are ranked by comparing their grown bounds at one shared instant.
 * Arithmetic on sample values saturates at Long.MAX_VALUE instead of overflowing.
 */
package video.pose.core.interval

object TimeMappingMath {
    const val DEFAULT_DRIFT_PPM = 100
    const val MAX_DRIFT_PPM = 10_000

    /** Converts one probe/echo round trip into an uncertainty-retaining mapping. */
    fun sample(
        probe: TimeProbe,
        t0: CameraInstant,
        t1: CameraInstant,
        echo: TimeEcho,
    ): TrustedTimeMapping? {
        // Rejects echoes meant for another probe or camera, timestamps from a different camera
        // boot, and a round trip whose end precedes its start.
        if (
            echo.nonce != probe.nonce ||
            echo.cameraId != probe.cameraId ||
            t0.bootId != probe.cameraBootId ||
            t1.bootId != t0.bootId ||
            t1.elapsedMs < t0.elapsedMs
        ) {
            return null
        }
        // The rider reading is assumed to fall at the round-trip midpoint. For example, t0=1000
        // and t1=1007 give rtt=7, midpoint 1003 and uncertainty 3+1+1=5.
        val rtt = t1.elapsedMs - t0.elapsedMs
        return TrustedTimeMapping(
            sourceDeviceId = echo.riderId,
            sourceBootId = echo.riderBootId,
            cameraBootId = probe.cameraBootId,
            cameraMinusSourceMs = (t0.elapsedMs + rtt / 2) - echo.riderElapsedMs,
            uncertaintyMs = rtt / 2 + rtt % 2 + 1,
            measuredAtCameraElapsedMs = t0.elapsedMs + rtt / 2,
        )
    }

    /**
     * Splitting on a million avoids overflowing distanceMs*driftPpm and rounds the allowance up.
     * For example, 2,500,000 ms at 100 ppm gives 200+50=250.
     */
    fun driftAllowanceMs(distanceMs: Long, driftPpm: Int): Long {
        require(distanceMs >= 0 && driftPpm in 0..MAX_DRIFT_PPM)
        val million = 1_000_000L
        return distanceMs / million * driftPpm +
            (distanceMs % million * driftPpm + million - 1) / million
    }

    fun uncertaintyAt(mapping: TrustedTimeMapping, cameraElapsedMs: Long, driftPpm: Int): Long {
        // A mapping without a measurement time keeps its fixed uncertainty.
        val sampleAt = mapping.measuredAtCameraElapsedMs ?: return mapping.uncertaintyMs
        val distance = saturatingDistance(cameraElapsedMs, sampleAt)
        return saturatingAdd(mapping.uncertaintyMs, driftAllowanceMs(distance, driftPpm))
    }

    /** A sample wins when its uncertainty, projected to one timestamp, is lower, or equal and newer. */
    fun better(candidate: TrustedTimeMapping, existing: TrustedTimeMapping?, driftPpm: Int): Boolean {
        val candidateAt = requireNotNull(candidate.measuredAtCameraElapsedMs) { "sample without measurement time" }
        existing ?: return true
        require(
            existing.sourceDeviceId == candidate.sourceDeviceId &&
                existing.sourceBootId == candidate.sourceBootId &&
                existing.cameraBootId == candidate.cameraBootId,
        )
        val existingAt = requireNotNull(existing.measuredAtCameraElapsedMs) { "stored sample without measurement time" }
        // Both samples are projected to the later measurement time, so the older one carries its
        // accrued drift.
        val projectionAt = maxOf(candidateAt, existingAt)
        val candidateAtProjection = uncertaintyAt(candidate, projectionAt, driftPpm)
        val existingAtProjection = uncertaintyAt(existing, projectionAt, driftPpm)
        if (candidateAtProjection < existingAtProjection) return true
        if (candidateAtProjection > existingAtProjection) return false
        // On equal projected uncertainty the newer sample wins, and equal times keep the existing
        // one.
        return candidateAt > existingAt
    }

    /** Uncertainty and drift allowance saturate instead of wrapping or crashing with hostile samples. */
    private fun saturatingAdd(a: Long, b: Long): Long = if (a <= Long.MAX_VALUE - b) a + b else Long.MAX_VALUE

    /** Absolute difference that saturates at Long.MAX_VALUE instead of overflowing. */
    private fun saturatingDistance(a: Long, b: Long): Long {
        val high = maxOf(a, b)
        val low = minOf(a, b)
        // When low is negative, high-low can exceed Long.MAX_VALUE, and this comparison detects
        // that without computing it.
        if (low < 0 && high > low + Long.MAX_VALUE) return Long.MAX_VALUE
        return high - low
    }
}
