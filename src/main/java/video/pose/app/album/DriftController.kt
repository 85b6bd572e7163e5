/*
 * Turns the error between a reference clock and a cursor into a seek, a rate nudge or no action on
 * each call. overSince records when the error first went above 750ms, and lastSeekAtMs keeps seeks
 * at least 5s apart. reset clears only overSince and leaves the seek cooldown in place.
 */
package video.pose.app.album

import kotlin.math.abs

/** 漂移控制器：误差超过 750ms 且 >2s 或持续 2s 时瞬跳，其余 ≤3% 倍速微调。 */
class DriftController {
    private var overSince: Long? = null
    private var lastSeekAtMs: Long? = null

    fun reset() {
        overSince = null
    }

    /**
     * errorMs = referencePlaybackMs − cursorPlaybackMs（正值=光标落后）。
     * 目标点已经缓冲时执行 seek（两次 seek 至少间隔 5s）；目标未缓冲时继续输出倍速微调。
     */
    fun decide(
        errorMs: Long,
        baseSpeed: Float,
        nowMs: Long,
        buffering: Boolean,
        targetBuffered: Boolean,
        targetUs: Long,
    ): DriftAction {
        val absError = abs(errorMs)
        if (buffering) {
            overSince = null
            return DriftAction.None
        }
        // Within 80ms the rate goes back to base speed and the over-threshold timer stops.
        if (absError <= 80L) { overSince = null; return DriftAction.Rate(baseSpeed) }
        if (absError > 750L) {
            // With 900ms error first seen at 10_000 and still present at 12_000, persisted is
            // true; an error of 2_500ms can seek on its first call.
            val os = overSince ?: nowMs.also { overSince = it }
            val persisted = nowMs - os >= 2_000L
            val severe = absError > 2_000L
            val cooled = lastSeekAtMs?.let { nowMs - it >= 5_000L } ?: true
            if ((persisted || severe) && cooled && targetBuffered) {
                lastSeekAtMs = nowMs
                overSince = null
                return DriftAction.Seek(targetUs)
            }
        } else {
            overSince = null
        }
        // Also reached when the error is above 750ms but a seek is not allowed yet.
        return DriftAction.Rate(nudgedRate(errorMs, baseSpeed))
    }

    companion object {
        /** 误差约 750ms 时达到微调上限（±3%）。 */
        fun nudgedRate(errorMs: Long, baseSpeed: Float): Float {
            // Each second of error adds 4%: 500ms gives 1.02, while −1_000ms gives 0.96 and is
            // clamped to 0.97.
            val ratio = (errorMs / 1000.0 * 0.04 + 1.0).coerceIn(0.97, 1.03)
            return (baseSpeed * ratio).toFloat()
        }
    }
}
