/*
 * Opens a TalkEncoder for a profile; may throw IOException.
 */
package video.pose.app.chat

import java.io.IOException

internal interface TalkEncoderFactory {
    @Throws(IOException::class)
    fun open(profile: TalkProfile): TalkEncoder
}
