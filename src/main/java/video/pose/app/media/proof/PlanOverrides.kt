/*
 * Replaces selected numeric fields of a video spec for measurement runs, keeping the original
 * value wherever the override is null.
 */
package video.pose.app.media.proof

import video.pose.core.media.VideoSpec

/** 実測用に plan の数値だけ差し替える（null の項目は元の値のまま）。 */
data class PlanOverrides(
    val bitrateBps: Int? = null,
    val fps: Int? = null,
    val gopSec: Int? = null,
) {
    val any: Boolean get() = bitrateBps != null || fps != null || gopSec != null

    fun apply(spec: VideoSpec): VideoSpec = spec.copy(
        targetBitrateBps = bitrateBps ?: spec.targetBitrateBps,
        fps = fps ?: spec.fps,
        iFrameIntervalSeconds = gopSec ?: spec.iFrameIntervalSeconds,
    )

    companion object {
        /** 100kbps〜50Mbps。 */
        val BITRATE_RANGE = 100_000..50_000_000
        // Allowed choices; apply does not check values against these lists.
        val FPS = listOf(20, 30)
        val GOP_SECONDS = listOf(1, 2, 5)
    }
}
