/*
 * Decodes voice payloads into PCM sample blocks, handing each block to drain.
 */
package video.pose.app.chat

interface TalkDecoder {
    fun decode(payload: ByteArray, drain: (ShortArray) -> Unit)
    fun requestEnd(drain: (ShortArray) -> Unit)
    fun drainEnd(drain: (ShortArray) -> Unit): Boolean
    fun close()
}
