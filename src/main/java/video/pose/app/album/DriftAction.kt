package video.pose.app.album

/** 一次校准决策。 */
sealed interface DriftAction {
    /** 目标时间点已缓冲，可立即 seek。 */
    data class Seek(val ptsUs: Long) : DriftAction

    /** 微调到此倍速（在 [base × 0.97, base × 1.03] 内）。 */
    data class Rate(val rate: Float) : DriftAction

    /** 不动作：等待缓冲。 */
    data object None : DriftAction
}
