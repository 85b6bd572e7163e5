@file:JvmName("CueCardsKt")

package video.pose.app.album

fun validCueContent(text: String, clip: ClipKey?, position: CuePosition?): Boolean {
    val hasMoment = clip?.sessionId?.isNotBlank() == true &&
        clip.runId.isNotBlank() &&
        position?.cameraId?.isNotBlank() == true &&
        position.streamId.isNotBlank() &&
        position.sourcePtsUs >= 0L
    // Empty text needs a complete moment, a position without one always fails, and text caps at
    // 80.
    return !(
        text.length > 80 ||
            (text.isEmpty() && !hasMoment) ||
            (position != null && !hasMoment)
        )
}
