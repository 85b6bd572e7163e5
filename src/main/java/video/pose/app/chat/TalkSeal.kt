package video.pose.app.chat

// Summary of a completed clip: status, chunk count, duration and chunk hashes.
class TalkSeal(
    val status: String,
    val chunks: Int,
    val aus: Long,
    val durationMs: Long,
    val chunkHashes: List<String>,
    val discarded: Boolean,
)
