/*
 * Timeline math for comparison panes, with no state: durations become ascending cumulative end
 * times, which locate searches to turn an offset plus a common time into an item index and an
 * offset inside that item.
 */
package video.pose.app.ui.album.compare

import kotlin.math.abs
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.ConcatenatedTimeline

/** 浏览对比的纯逻辑：拍平成一条公共逻辑时间。 */
object CompareModel {
    /**
     * 把一组条目拍平成一条逻辑时间轴（条目时长累加）。
     *
     * @return 累积终点列表（升序）；拍不平时为 null。
     */
    fun timeline(sources: List<ClipPlaybackSource>): List<Long>? = ConcatenatedTimeline.of(sources)?.cumulativeUs

    /**
     * 由时长列表累加出累积终点；有空、非正或溢出的时长则返回 null。
     */
    fun timelineDurations(durationsUs: List<Long?>): List<Long>? {

        if (durationsUs.isEmpty()) return null

        var acc = 0L

        val ends = ArrayList<Long>(durationsUs.size)

        durationsUs.forEach { d ->

            if (d == null || d <= 0L || acc > Long.MAX_VALUE - d) return null

            acc += d

            ends.add(acc)

        }

        return ends

    }

    /**
     * 公共逻辑时长 = 最长面板的逻辑时长。偏移只用于对齐起点，不能被加进时长。
     */
    fun commonDuration(durationsUs: List<Long>, offsetsUs: List<Long>): Long {

        if (durationsUs.isEmpty() || durationsUs.size != offsetsUs.size) return 0L

        // Durations [10, 8] with offsets [0, 3] give max(10, 5) = 10; a negative result is clamped
        // to 0.
        return durationsUs.indices.maxOf { index -> durationsUs[index] - offsetsUs[index] }
            .coerceAtLeast(0L)

    }

    /**
     * 把逻辑时间定位到所在条目 + 条目内偏移。
     */
    fun locate(cumulativeUs: List<Long>, offsetUs: Long, commonUs: Long): Pair<Int, Long>? {

        if (cumulativeUs.isEmpty()) return null

        val logical = offsetUs.coerceAtLeast(0L) + commonUs.coerceAtLeast(0L)

        if (logical >= cumulativeUs.last()) return null // 超过对齐公共区间：这一格结束

        // With ends [2, 5] and logical time 3, index 1 is found and the offset is 3 - 2 = 1.
        val idx = cumulativeUs.indexOfFirst { logical < it }

        if (idx < 0) return null

        val start = if (idx == 0) 0L else cumulativeUs[idx - 1]

        return idx to (logical - start)

    }

    /**
     * The tolerance is in milliseconds and is scaled to microseconds, so the default 250 ms means
     * more than 250000 µs apart.
     */
    fun driftExceeds(localUs: Long, wantedUs: Long, toleranceMs: Long = 250L): Boolean =

        abs(localUs - wantedUs) > toleranceMs * 1_000

}
