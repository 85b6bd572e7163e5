package video.pose.app.summary

/**
 * 改写/刷新摘要保存后的新版本坐标。
 *
 * @property updatedAt 更新时间，可为空，默认 null。
 */
data class SummaryVersionWrite(
    val version: Long,
    val updatedAt: Long? = null,
)
