package video.pose.app.summary

/** 一条摘要版本。
 *  - [version]：版本号
 *  - [origin]：保存来源（自动/手动/编辑/恢复/折叠）
 *  - [by]：保存者，可为空
 *  - [at]：保存时间 */
data class SummaryVersion(
    val version: Long,
    val origin: VersionOrigin,
    val by: String?,
    val at: Long,
)
