/*
 * Lists the screen-recording audio sources, each with its stored key and whether it needs the
 * microphone, playback capture or both.
 */
package video.pose.app.media

enum class ScreenAudioMode(val key: String, val mic: Boolean, val playback: Boolean) {
    DEVICE("device", mic = false, playback = true), MICROPHONE("microphone", mic = true, playback = false),
    BOTH("both", mic = true, playback = true), SILENT("silent", mic = false, playback = false);
    /**
     * A null or unknown key falls back to MICROPHONE.
     */
    companion object { fun from(key: String?) = entries.firstOrNull { it.key == key } ?: MICROPHONE }
}
