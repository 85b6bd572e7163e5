package video.pose.app.chat

import video.pose.app.interval.ChannelDao
import video.pose.app.interval.PendingJoinKind
import video.pose.app.interval.PendingJoinRow

// Durable pending join for the owner: the raw join input is retained here so it survives process
// death, and is cleared by complete or once it is older than RETENTION_MS. Video-shared refs are
// only retained here, not resolved.
class PendingJoinStore internal constructor(
    private val dao: ChannelDao,
    private val owner: String,
) {
    suspend fun put(input: JoinInput, now: Long): RetainedJoin {
        val kind = when (input) {
            is JoinInput.Code -> PendingJoinKind.CODE
            is JoinInput.Token -> PendingJoinKind.TOKEN
            is JoinInput.Link -> PendingJoinKind.LINK
            is JoinInput.Video -> PendingJoinKind.VIDEO
        }
        val value = when (input) {
            is JoinInput.Code -> input.digits
            is JoinInput.Token -> input.token
            is JoinInput.Link -> input.token
            is JoinInput.Video -> videoValue(input)
        }
        // The channel column holds the Token channel or the Video fallback and is null for other
        // kinds; name is set only for Token.
        dao.putPendingJoin(PendingJoinRow(owner, kind.wire, value,
            channel = (input as? JoinInput.Token)?.channel ?: (input as? JoinInput.Video)?.fallback,
            name = (input as? JoinInput.Token)?.name, createdAt = now))
        return RetainedJoin(input, createdAt = now)
    }

    suspend fun current(): RetainedJoin? {
        val row = dao.pendingJoin(owner) ?: return null
        val kind = PendingJoinKind.of(row.kind) ?: return null
        val input = when (kind) {
            PendingJoinKind.CODE -> JoinInput.Code(row.value)
            PendingJoinKind.LINK -> JoinInput.Link(row.value)
            // A video row with an unknown prefix reads as null, like an unknown kind, and stays
            // stored.
            PendingJoinKind.VIDEO -> videoInput(row.value)?.copy(fallback = row.channel) ?: return null
            // A Token row without a channel is unreadable; a missing name becomes "".
            PendingJoinKind.TOKEN -> JoinInput.Token(row.channel ?: return null, row.value, row.name ?: "")
        }
        return RetainedJoin(input, row.createdAt)
    }

    /**
     * Scoped to the owner plus the createdAt and value of a retained join; returns the dao's
     * count.
     */
    suspend fun complete(createdAt: Long, value: String): Int =
        dao.completePendingJoin(owner, createdAt, value)

    /**
     * The cutoff is now minus 604,800,000 ms.
     */
    suspend fun expire(now: Long): Int = dao.expirePendingJoin(owner, now - RETENTION_MS)

    companion object {
        // Pending joins older than this (7 days) are expired.
        const val RETENTION_MS: Long = 7 * 24 * 60 * 60 * 1000L
    }
}

// Stored form of a video-shared ref: "f:" for a folder, "r:" for a run, then the target id.
fun videoValue(input: JoinInput.Video): String =
    (if (input.target.kind == ShareKind.FOLDER) "f:" else "r:") + input.target.id

/**
 * Inverse of videoValue; any other prefix gives null, and the id after the prefix may be empty.
 */
fun videoInput(value: String): JoinInput.Video? = when {
    value.startsWith("r:") -> JoinInput.Video(ShareTarget(ShareKind.RUN, value.substring(2)))
    value.startsWith("f:") -> JoinInput.Video(ShareTarget(ShareKind.FOLDER, value.substring(2)))
    else -> null
}
