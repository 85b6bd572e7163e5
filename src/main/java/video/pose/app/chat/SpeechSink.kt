package video.pose.app.chat

/** Where a decoded clip physically plays — a seam so the pacing loop can be driven by a fake in
 *  tests. */
interface SpeechSink {
    /** Play [item]. Returns true only when it actually reached playback. */
    fun speak(item: SpeechItem): Boolean
}
