package video.pose.app.ui

/**
 * The facts about one voice that the voice picker shows: its name, locale, the engine's
 * quality and latency values, and an optional gender.
 */
data class VoiceFacts(
    val name: String,
    val language: String,
    val country: String,
    val quality: Int,
    val latency: Int,
    val gender: VoiceGender? = null,
)
