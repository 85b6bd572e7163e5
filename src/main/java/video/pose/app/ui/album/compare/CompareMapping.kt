package video.pose.app.ui.album.compare

/**
 * 逻辑时间 ↔ 各面板自身时间的映射。
 */
data class CompareMapping(val paneId: String, val itemIndex: Int, val localUs: Long, /** 逐面板对应的原始 PTS。 */
    val sourcePtsUs: Long?, /** 该面板当前条目的 streamId。 */
    val streamId: String?)
