package video.pose.app.chat

import java.io.IOException

/** Text-to-speech engine for talks. */
interface TalkSpeechSynth {
    /** Synthesize [text] to PCM samples. */
    @Throws(IOException::class)
    fun synthesize(text: String, clip: ByteArray?): ShortArray
    /**
     * Does nothing by default. Engines holding resources override it.
     */
    fun close() {}
}
