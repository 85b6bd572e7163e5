package video.pose.app.ui.album.compare

/**
 * 全屏多画对比播放器的界面状态。
 */
data class CompareView(
    val phase: ComparePhase = ComparePhase.IDLE,
    val focus: Int = 0,
    val positionUs: Long = 0L,
    val playing: Boolean = false,
    val speed: Float = 1f,
    /** 各画相对公共时间基准（0）的时间偏移（us）。空 = 未对齐。 */
    val offsetsUs: List<Long> = emptyList(),
    val error: String? = null,
    /** 控制条覆盖的时长（us）；0=未定。 */
    val commonDurationUs: Long = 0L,
    /** 是否在缓冲。 */
    val buffering: Boolean = false,
    /** 是否已播到控制条末尾。 */
    val atEnd: Boolean = false,
    /** 各画当前播放位置（us）。 */
    val panePositionsUs: List<Long> = emptyList(),
    /** 各画视频宽高比；未知为 0。 */
    val videoAspects: List<Float> = emptyList(),
    /** 是否正在拖动进度条。 */
    val scrubbing: Boolean = false,
    /** 各画当前是否在播放。 */
    val panesPlaying: List<Boolean> = emptyList(),
)
