/*
 * Defines a sealed set of clip states, five singleton objects plus two data classes carrying
 * counts, so a when over ClipMark can be exhaustive without an else branch.
 */
package video.pose.app.ui.album

/* ================================================================== */
/* 主界面状态                                                          */
/* ================================================================== */
sealed interface ClipMark {
    data object Waiting : ClipMark
    data object Processing : ClipMark
    data object Offline : ClipMark
    /**
     * 部分角度可用：[offline] / [angles] 为计数；[downloading] 非空表示有下载正在进行。
     */
    data class Partial(val offline: Int, val angles: Int, val downloading: Downloading?) : ClipMark
    data object Unavailable : ClipMark
    data object NotOnPhone : ClipMark

    /**
     * 下载进度快照：已完成 [doneParts] / 总数 [totalParts]（总数未知时为 null），
     * [bytesPerSecond] 为吞吐速率，默认 0。
     */
    data class Downloading(
        val doneParts: Int,
        val totalParts: Int?,
        val bytesPerSecond: Long = 0L,
    ) : ClipMark
}
