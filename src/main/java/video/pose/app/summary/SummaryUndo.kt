package video.pose.app.summary

/**
 * 一条"撤销"类记录。
 *
 * - REGENERATED：一次创建了新版本的 regenerate。
 * - RESTORED：用户恢复了某条历史版本。
 *
 * @property dayStartMs 记录所属那一天的起始毫秒。
 * @property restore 要恢复到的版本。
 * @property baseVersion 操作时的基准版本。
 * @property seq 撤销记录的序号。
 */
data class SummaryUndo(
    val kind: Kind,
    val group: String,
    val dayStartMs: Long,
    val restore: Long,
    val baseVersion: Long,
    val seq: Long,
) {
    /**
     * REGENERATED and RESTORED share one record shape; only kind tells them apart.
     */
    enum class Kind {
        REGENERATED,
        RESTORED,
    }
}
