/*
 * Opens a TalkDecoder for a voice stream; may throw IOException.
 */
package video.pose.app.chat

import java.io.IOException

fun interface TalkDecoderFactory {
    @Throws(IOException::class)
    fun open(stream: TalkVoiceStream): TalkDecoder
}
