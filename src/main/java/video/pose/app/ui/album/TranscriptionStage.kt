package video.pose.app.ui.album

// 转写进行中的阶段：polishing = 是否在润色；percent = 转写进度百分比；translating = 是否在翻译。
data class TranscriptionStage(
    val polishing: Boolean,
    val percent: Int,
    val translating: Boolean = false,
)
