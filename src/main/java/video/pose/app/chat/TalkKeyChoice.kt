package video.pose.app.chat

/**
 * of maps a saved key back to its choice, giving OFF for null or unknown keys.
 */
enum class TalkKeyChoice(val key: String) {
    OFF("off"), VOLUME_DOWN("volumeDown");

    companion object {
        fun of(saved: String?): TalkKeyChoice = entries.firstOrNull { it.key == saved } ?: OFF
    }
}
