package video.pose.app.ui.media

/** Callbacks for speech input in media search. */
interface MediaSpeechEvents {
    fun onPartial(text: String)
    fun onFinal(text: String)
    fun onEnded()
    fun onLevel(level: Float)
}
