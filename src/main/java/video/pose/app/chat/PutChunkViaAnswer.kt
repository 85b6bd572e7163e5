/*
 * Sends one voice chunk as an octet-stream PUT, using HttpChat's path encoding and headers for the
 * audio-unit count, the signature and the live window clamped by clampLive, plus a capture time
 * when PttMetricsHub reports one for this id and index; responses are capped at 16 KiB.
 */
package video.pose.app.chat

// Voice chunk PUT with its count, signature, live and optional capture-time headers.
internal class PutChunkViaAnswer(
    private val http: ChatBinaryHttp,
    private val chat: HttpChat,
    private val id: String,
    private val idx: Int,
    private val bytes: ByteArray,
    private val auCount: Int,
    private val sig: String,
    private val liveMs: Long,
) {
    suspend operator fun invoke() =
        http.execute("PUT", "/chat/voice/" + chat.query(id) + "/" + idx, bytes, "application/octet-stream",
            buildMap {
                put("X-Pose-Au-Count", auCount.toString())
                put("X-Pose-Chunk-Signature", sig)
                put("X-Pose-Live", HttpChat.clampLive(liveMs).toString())
                PttMetricsHub.shared.captureServerMs(id, idx)?.let { put("X-Pose-Capture-Ms", it.toString()) }
            },
            16384)
}
