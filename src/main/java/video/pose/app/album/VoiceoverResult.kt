package video.pose.app.album

/** The outcome for one appended voice-over: the resulting [voiceover] or an [error]. */
data class VoiceoverResult(val key: VoiceoverKey, val voiceover: VoiceoverWire?, val error: String?)
