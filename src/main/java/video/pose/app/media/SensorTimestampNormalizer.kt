package video.pose.app.media

import android.hardware.camera2.CameraCharacteristics

/**
 * Converts frame presentation times (PTS) to a **single elapsed-time base**, either passing them
 * through unchanged or shifting monotonic PTS by a measured elapsed-realtime offset.
 *
 * A declared `SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME` source is checked against the first PTS's age;
 * other sources keep the offset unless it is implausible and the first PTS already looks like
 * elapsed realtime.
 */
internal class SensorTimestampNormalizer private constructor(
    /** When true, pass [ptsUs] through unchanged. */
    val passThrough: Boolean,
    /** Signed elapsedRealtime-minus-CLOCK_MONOTONIC offset in µs. */
    val offsetUs: Long,
    /** Human-readable description of the chosen time base. */
    val reason: String,
) {
    fun toElapsedUs(ptsUs: Long): Long = if (passThrough) ptsUs else ptsUs + offsetUs

    companion object {
        /** Timer jitter tolerated before a timestamp counts as lying in the future. */
        const val FUTURE_TOLERANCE_US = 1_000L

        /** Separation beyond which an offset or a first-PTS age is treated as implausible. */
        const val MISMATCH_US = 5_000_000L

        internal class OffsetMeasurement(val offsetUs: Long, val bracketNs: Long)

        /**
         * Drops the bracket width and keeps only the offset.
         */
        fun measureOffsetUs(clocks: CaptureClocks): Long = measureOffset(clocks).offsetUs

        /** Sample elapsed realtime between two CLOCK_MONOTONIC reads; keep the tightest of three brackets. */
        fun measureOffset(clocks: CaptureClocks): OffsetMeasurement {
            // Starting at Long.MAX_VALUE guarantees the first sample is accepted.
            var bestSpan = Long.MAX_VALUE
            var bestOffset = 0L
            repeat(3) {
                val before = clocks.monotonicNanos()
                val sensor = clocks.elapsedRealtimeNanos()
                val after = clocks.monotonicNanos()
                val span = after - before
                if (span < bestSpan) {
                    bestSpan = span
                    // Assume elapsed realtime was read at the bracket midpoint.
                    val elapsedAtSensor = before + span / 2L
                    // Both terms are nanoseconds. A bracket of before=1000, after=1200 and
                    // elapsed=5_000_600 gives midpoint 1100 and offset 4_999_500 ns.
                    bestOffset = sensor - elapsedAtSensor
                }
            }
            // Integer division truncates toward zero, so 4_999_500 ns becomes 4_999 µs, while
            // bracketNs stays in nanoseconds.
            return OffsetMeasurement(bestOffset / 1_000L, bestSpan)
        }

        /** Normalizer for CLOCK_MONOTONIC PTS shifted by the measured elapsed offset. */
        fun monotonic(offsetUs: Long): SensorTimestampNormalizer =
            SensorTimestampNormalizer(
                passThrough = false,
                offsetUs,
                "CLOCK_MONOTONIC + elapsed offset",
            )

        fun forSource(source: Int, offsetUs: Long): SensorTimestampNormalizer = when (source) {
            CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME ->
                SensorTimestampNormalizer(passThrough = true, offsetUs, "source=REALTIME")
            else ->
                SensorTimestampNormalizer(passThrough = false, offsetUs, "source=UNKNOWN offsetUs=$offsetUs")
        }

        /** Resolve the keyframe clock base for a muxer session (see class docs). */
        fun resolve(
            source: Int,
            offsetUs: Long,
            firstPtsUs: Long,
            nowElapsedUs: Long,
        ): SensorTimestampNormalizer =
            if (source == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME) {
                resolveRealtime(offsetUs, firstPtsUs, nowElapsedUs)
            } else {
                val declaredNormalizer = forSource(source, offsetUs)
                val directAgeUs = nowElapsedUs - firstPtsUs
                val offsetAgeUs = nowElapsedUs - (firstPtsUs + offsetUs)
                // * if the declared offset is within MISMATCH_US, the declared source is kept;
                // * only when the offset interpretation is off by >5 s while identity is
                //   self-consistent does passing the PTS through replace it;
                // * all other disagreements keep the declared normalizer.
                val declaredSourceIsConsistent = Math.abs(offsetUs) <= MISMATCH_US
                val firstPtsLooksRealtimeNow = Math.abs(directAgeUs) < MISMATCH_US
                val declaredOffsetLooksStale =
                    Math.abs(offsetAgeUs) > MISMATCH_US && firstPtsLooksRealtimeNow
                // Order matters, because a consistent offset is returned before the stale check is
                // consulted.
                when {
                    declaredSourceIsConsistent -> declaredNormalizer
                    // Reached only when the offset exceeds 5 s. Example: offset 8 s, first PTS 100
                    // s and now 100.02 s give directAge 20 ms and offsetAge -7.98 s, so the PTS
                    // passes through.
                    declaredOffsetLooksStale -> SensorTimestampNormalizer(
                        passThrough = true,
                        offsetUs,
                        "source=UNKNOWN but first PTS is elapsedRealtime",
                    )
                    else -> declaredNormalizer
                }
            }

        private fun resolveRealtime(
            offsetUs: Long,
            firstPtsUs: Long,
            nowElapsedUs: Long,
        ): SensorTimestampNormalizer {
            val ageElapsedUs = nowElapsedUs - firstPtsUs
            val ageMonoUs = ageElapsedUs - offsetUs
            // A first PTS is taken as monotonic only if neither the offset nor the projected age
            // lies further in the future than ordinary timer jitter.
            val offsetUsable = offsetUs >= -FUTURE_TOLERANCE_US
            // The monotonic reading applies only when neither the offset nor the projected age is
            // more than 1 ms in the future. Example: offset 2 s, now 10 s and first PTS 7.95 s
            // give ageMono 50 ms, which counts as monotonic. A first PTS of 9.95 s gives ageMono
            // -1.95 s, so the PTS passes through.
            val isMonotonic = offsetUsable && ageMonoUs >= -FUTURE_TOLERANCE_US
            val ageUs = if (isMonotonic) ageMonoUs else ageElapsedUs
            // The flag only annotates the reason. An age outside -1 ms..5 s still yields the same
            // normalizer.
            val flag = if (ageUs >= -FUTURE_TOLERANCE_US && ageUs <= MISMATCH_US) "" else " implausible"
            return when {
                isMonotonic -> SensorTimestampNormalizer(
                    passThrough = false,
                    offsetUs,
                    "source=REALTIME first PTS is monotonic; offsetUs=$offsetUs ageUs=$ageUs$flag",
                )
                // The offset is usable, but the projected monotonic age lies in the future, so the
                // first PTS is read as elapsed realtime.
                offsetUsable -> SensorTimestampNormalizer(
                    passThrough = true,
                    offsetUs,
                    "source=REALTIME first PTS is elapsedRealtime; ageUs=$ageUs$flag",
                )
                else -> SensorTimestampNormalizer(
                    passThrough = true,
                    offsetUs,
                    "source=REALTIME first PTS kept, negative offsetUs=$offsetUs; ageUs=$ageUs$flag",
                )
            }
        }
    }
}
