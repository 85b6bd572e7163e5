/*
 * Keeps a sliding window of four-timestamp samples and estimates the camera-minus-rider offset as
 * the median offset of the samples whose round trip is close to the fastest one. Add samples with
 * addSample, read the result with estimate, and reset the window with clear.
 */
package video.pose.core.clock

import kotlin.math.max

/**
 * NTP-lite：四时戳样本丢掉明显异常的单次偏移，再用中位数锁定全场统一到相机时钟。
 *
 * [offsetCameraMinusRider] 的含义：相机时间 = 车手时间 + offset。
 */
class ClockSync(private val maxSamples: Int = 16) {

    /** [t1] 发送时（rider） [t2] 收包（cam） [t3] 回包（cam） [t4] 收到回包（rider） */
    data class Sample(val t1: Long, val t2: Long, val t3: Long, val t4: Long) {
        /**
         * This is the round trip minus the time the camera held the packet. For example, t1=0,
         * t2=105, t3=107 and t4=10 give an rtt of 8 and an offset of 101.
         */
        val rtt: Long get() = (t4 - t1) - (t3 - t2)
        val offset: Long get() = ((t2 - t1) + (t3 - t4)) / 2
    }

    data class Estimate(val offsetMs: Long, val rttMs: Long, val sampleCount: Int)

    private val samples = ArrayDeque<Sample>()

    fun addSample(sample: Sample) {
        /**
         * A negative round trip cannot be real, so the sample is dropped.
         */
        if (sample.rtt < 0) return
        samples.addLast(sample)
        /**
         * Only the newest maxSamples samples are kept, so the oldest are evicted first.
         */
        while (samples.size > maxSamples) samples.removeFirst()
    }

    fun estimate(): Estimate? {
        if (samples.isEmpty()) return null
        val best = samples.minOf { it.rtt }
        // The round-trip limit is the larger of twice the best and best plus 20. A best of 4 gives
        // a limit of 24, and a best of 50 gives 100.
        val filtered = samples.filter { it.rtt <= max(2L * best, 20L + best) }
            .ifEmpty { samples.toList() }
        val offsets = filtered.map { it.offset }.sorted()
        // With an even count, the two middle offsets are averaged using integer division.
        val median = if (offsets.size % 2 == 1) {
            offsets[offsets.size / 2]
        } else {
            (offsets[offsets.size / 2 - 1] + offsets[offsets.size / 2]) / 2
        }
        return Estimate(median, best, filtered.size)
    }

    fun clear() = samples.clear()

    companion object {
        fun riderToCamera(riderTime: Long, offsetCameraMinusRider: Long): Long =
            riderTime + offsetCameraMinusRider

        fun cameraToRider(cameraTime: Long, offsetCameraMinusRider: Long): Long =
            cameraTime - offsetCameraMinusRider
    }
}
