package video.pose.app.summary

/**
 * 某一天/某一时段的版本列表。
 *
 * @property current 当前版本。
 * @property versions 版本条目。
 * @property next 分页游标，没有下一页时为 null。
 */
data class SummaryVersions(
    val current: Long,
    val versions: List<SummaryVersion>,
    val next: String?,
)
