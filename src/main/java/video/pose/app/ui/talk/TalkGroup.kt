package video.pose.app.ui.talk

/**
 * 組圖示資料與選群 / 建群 / 刪群 UX 狀態。
 * [own] true＝本機［建立群］產生的「擁有群」；false＝合作者快照。
 * [generation] 世代值，預設 0。
 * [ownerLabel]／[archived]／[hidden]／[hasMention] 為選用狀態，皆有預設值。
 */
data class TalkGroup(
    val id: String,
    val name: String,
    val role: TalkRole,
    val selected: Boolean,
    val hasNew: Boolean,
    val own: Boolean,
    val generation: Long = 0L,
    val ownerLabel: String? = null,
    val archived: Boolean = false,
    val hidden: Boolean = false,
    val hasMention: Boolean = false,
)
