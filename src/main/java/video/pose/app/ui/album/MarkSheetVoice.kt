package video.pose.app.ui.album

/** Voice note state for the mark/edit sheet. */
data class MarkSheetVoice(
    val length: String,
    val playing: Boolean,
    val onPlay: () -> Unit,
    val onReRecognize: (() -> Unit)?,
)
