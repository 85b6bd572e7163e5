/*
 * Decides which player controls show. Each property reads the capability object when present and
 * otherwise derives a default from membership and the edit or delete flags.
 */
package video.pose.app.ui.album.player

// 播放器能力门控: 有 capability 时以其为准, 否则由 member 与各权限字段推算.
data class MobileCaps(
    val member: Boolean,
    val canComment: Boolean,
    val canEditFrame: Boolean,
    val canDelete: Boolean,
    val capability: PlayerCapabilities? = null,
) {
    val tools: Boolean get() = capability?.canTools ?: member

    /**
     * Zoom defaults to on.
     */
    val zoom: Boolean get() = capability?.zoomPill ?: true

    val sharedZoom: Boolean get() = capability?.zoomShared ?: (member && canEditFrame)

    val delete: Boolean get() = capability?.canDelete ?: (member && canDelete)

    // 第五个按钮位: 无 capability 时成员显示评论, 非成员显示加入.
    enum class Slot5 { COMMENT, JOIN, NONE, STOP }
    val slot5: Slot5
        get() = when (capability?.slot5) {
            // A null value, including a missing capability, falls back to comment for members and
            // join for others.
            null -> if (member) Slot5.COMMENT else Slot5.JOIN
            video.pose.app.ui.album.player.Slot5.COMMENT -> Slot5.COMMENT
            video.pose.app.ui.album.player.Slot5.JOIN -> Slot5.JOIN
            video.pose.app.ui.album.player.Slot5.NONE -> Slot5.NONE
        }
}
