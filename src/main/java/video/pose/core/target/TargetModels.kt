package video.pose.core.target

import java.math.BigDecimal

/**
 * Freezes every target profile of the selection for one run, with the selection's margins and
 * annotation setting. A selection that doesn't require processing yields an empty list; profiles
 * of another owner are rejected.
 */
fun TargetSelection.freezeAllFor(
    ownerDeviceId: String,
    sessionId: String,
    runId: String,
): List<FrozenTarget> {
    // Returns an empty list whatever the targets are.
    if (!requiresProcessing) return emptyList()
    // Ownership is checked for every profile before mapping, so nothing is frozen partially.
    require(targets.all { it.ownerDeviceId == ownerDeviceId }) {
        "a run may only freeze its owner's target profiles"
    }
    return targets.map {
        FrozenTarget(
            ownerDeviceId, sessionId, runId,
            it.profileId, it.version, it.algorithmVersion, it.label,
            preRollUs, postRollUs, annotationEnabled,
        )
    }
}

/**
 * Converts seconds to whole microseconds without rounding: values that are negative, not finite,
 * not a whole number of microseconds or too large are rejected.
 */
internal fun rollMicros(seconds: Double, name: String): Long {
    require(seconds.isFinite() && seconds >= 0) { "$name must be a finite nonnegative number of seconds" }
    // valueOf goes through the decimal string, so 0.1 becomes exactly 100000 µs.
    val micros = BigDecimal.valueOf(seconds).movePointRight(6)
    // A scale above 0 means a fractional microsecond, so 0.0000005 s is rejected.
    require(micros.stripTrailingZeros().scale() <= 0) {
        "$name is not a whole number of microseconds"
    }
    return try {
        // Rewrapped so every rejection surfaces as IllegalArgumentException.
        micros.longValueExact()
    } catch (e: ArithmeticException) {
        throw IllegalArgumentException("$name is too large to be stored as microseconds", e)
    }
}
