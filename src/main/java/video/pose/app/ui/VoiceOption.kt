package video.pose.app.ui

/** One row of the voice picker. */
data class VoiceOption(val name: String, val label: String, val automatic: Boolean)
