/*
 * Carries one upload chunk's index, auCount, payload bytes and SHA-256 hex string.
 */
package video.pose.app.chat

internal class TalkChunk(
    val idx: Int,
    val auCount: Int,
    val bytes: ByteArray,
    val sha256Hex: String,
)
