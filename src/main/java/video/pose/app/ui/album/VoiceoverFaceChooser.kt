package video.pose.app.ui.album

/** Named [(String) -> Unit] that calls [VoiceoverFaceUi.choose]. */
internal class VoiceoverFaceChooser(
    private val face: VoiceoverFaceUi,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The value is passed to face unchanged, with no filtering or validation.
        face.choose(value)
    }
}
