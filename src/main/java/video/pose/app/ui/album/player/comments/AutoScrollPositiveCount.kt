package video.pose.app.ui.album.player.comments

/**
 * 过滤 snapshotFlow 收集的空跑：只有列表 count 为正数才发信号。
 */
internal class AutoScrollPositiveCount : suspend (Int) -> Boolean {
    /**
     * Zero and negative counts both return false, so an empty list gives no signal.
     */
    override suspend fun invoke(count: Int): Boolean = count > 0
}
