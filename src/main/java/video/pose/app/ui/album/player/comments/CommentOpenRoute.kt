package video.pose.app.ui.album.player.comments

/** 开窗入口分流。 */
internal enum class CommentOpenRoute {
    /** 线程宿主已挂载 → COMPOSER。 */
    COMPOSER,
    /** 预期有线程但宿主未就绪。 */
    NOT_READY,
    /** 其余情况 → legacy 标记。 */
    LEGACY_MARK,
}
