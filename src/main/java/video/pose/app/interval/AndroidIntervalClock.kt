/*
 * Reads the kernel boot identity once and tags rider and camera time readings with it. Rider
 * readings pair a wall-clock value with Android elapsed realtime. Camera readings carry elapsed
 * realtime only.
 */
package video.pose.app.interval

import android.os.SystemClock
import java.io.File
import java.util.UUID
import kotlin.LazyThreadSafetyMode
import kotlin.io.readText
import video.pose.core.interval.CameraInstant
import video.pose.core.interval.CameraTimeSource
import video.pose.core.interval.RiderTimeSource
import video.pose.core.interval.TimeAnchor

/** Android clocks bound to one kernel boot. */
class AndroidIntervalClock(
    private val readBootId: () -> String = { File("/proc/sys/kernel/random/boot_id").readText() },
    private val elapsedRealtimeMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val wallEpochMs: () -> Long = { System.currentTimeMillis() },
) {
    // Read, trimmed and checked on first use only, under a lock, so every later reading carries
    // the same identity.
    private val bootId by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val raw = readBootId().trim()
        // Accepts only canonical UUID text, because the lowercased value must round-trip through
        // UUID.fromString unchanged; malformed text throws IllegalArgumentException.
        require(raw.lowercase().let { UUID.fromString(it).toString() == it }) {
            "invalid kernel boot identity"
        }
        raw.lowercase()
    }

    val rider: RiderTimeSource = object : RiderTimeSource { override fun now() = riderNow() }

    val camera = CameraTimeSource { cameraNow() }

    fun riderNow(): TimeAnchor {
        val boot = bootId
        val before = elapsedRealtimeMs()
        val wall = wallEpochMs()
        val after = elapsedRealtimeMs()
        // Rejects a negative reading or a monotonic clock that went backwards between the two
        // reads.
        require(before >= 0 && after >= before) { "monotonic clock unavailable" }
        // The wall reading is anchored to the midpoint of the two monotonic reads.
        return TimeAnchor(
            boot,
            before + (after - before) / 2,
            wall,
            (after - before).coerceAtLeast(1L),
        )
    }

    fun cameraNow(): CameraInstant = CameraInstant(bootId, elapsedRealtimeMs())
}
