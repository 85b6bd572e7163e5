package video.pose.app.ui.album

// Callable reference to VoiceoverFaceUi.choose, bound to one face picker.
private class ChooseVoiceoverFaceAction(
    private val face: VoiceoverFaceUi,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Passes the picked value unchanged to the one bound face.
        face.choose(value)
    }
}
