/*
 * Holds the measurements from one clip scan and turns them into display lines through t, which
 * takes English and Chinese text and fills each {name} placeholder from its pair. of builds a
 * report from a TargetVideoScanner.Result, and clock formats its microsecond times.
 */
package video.pose.app.target

import video.pose.app.album.ClipTargetScanner
import video.pose.app.ui.t
import video.pose.core.target.TargetInterval

/**
 * What the recogniser found in one clip, summarised as lines for display.
 */
data class TargetRecognitionReport(
    val durationUs: Long,
    val samples: Int,
    val decodeMs: Long,
    val analysisMs: Long,
    val stable: Boolean,
    val snowFraction: Float,
    val bands: List<TargetInterval>,
) {
    /**
     * Always six lines in this order; the last one lists the bands or says none was found.
     */
    fun lines(): List<String> = listOf(
        t("Duration {a}", "时长 {a}", "a" to clock(durationUs)),
        t("{samples} frames sampled", "采样 {samples} 帧", "samples" to samples),
        t("Decode {decodeMs} ms, analysis {analysisMs} ms", "解码 {decodeMs} ms，分析 {analysisMs} ms", "decodeMs" to decodeMs, "analysisMs" to analysisMs),
        if (stable) t("Steady picture", "画面稳定") else t("Unsteady picture (camera is moving)", "画面不稳定（镜头在移动）"),
        t("Snow covers {a}% of the picture", "雪地占画面 {a}%", "a" to Math.round(snowFraction * 100)),
        if (bands.isEmpty()) t("No target found", "没有找到目标")
        else t("Suggested clips: ", "建议片段：") + bands.joinToString(t(", ", "，")) {
            // Both ends go through clock, so a band shorter than a second can show the same time
            // twice.
            clock(it.fromUs) + "–" + clock(it.toUs)
        },
    )

    companion object {
        // Truncates to whole seconds and does not wrap minutes into hours, e.g. 3_725_400_000 µs
        // gives 3725 s, shown as "62:05".
        fun clock(us: Long): String = (us / 1_000_000).let { "${it / 60}:${(it % 60).toString().padStart(2, '0')}" }

        // The whole clip is the single interval passed to bands; the duration is raised to at
        // least 1 µs so that interval is never empty.
        fun of(result: TargetVideoScanner.Result): TargetRecognitionReport =
            TargetRecognitionReport(
                durationUs = result.durationUs,
                samples = result.frames,
                decodeMs = result.decodeMs,
                analysisMs = result.analysisMs,
                stable = result.diagnostics.stable,
                snowFraction = result.diagnostics.snowFraction,
                bands = ClipTargetScanner.bands(
                    result.observations.values,
                    listOf(TargetInterval(0L, result.durationUs.coerceAtLeast(1L))),
                ),
            )
    }
}
