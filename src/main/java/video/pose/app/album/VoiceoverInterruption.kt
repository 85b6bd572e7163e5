/*
 * Reasons a voiceover can be interrupted, each with a string key. `of` maps a key back and returns
 * null for an unknown or null key.
 */
package video.pose.app.album

enum class VoiceoverInterruption(val key: String) {
    CAPTURE("capture"),
    CAP("cap"),
    BACKGROUND("background"),
    STORAGE("storage"),
    FOLLOWING("following"),
    ;

    companion object {
        fun of(key: String?): VoiceoverInterruption? = entries.firstOrNull { it.key == key }
    }
}
