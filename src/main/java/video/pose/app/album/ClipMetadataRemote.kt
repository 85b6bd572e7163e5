package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

/** Network boundary for clip metadata sync. */
interface ClipMetadataRemote {
    /** Pulls the metadata page that follows [after]. */
    suspend fun pull(after: Long): ClipMetadataPage?

    /** Principal-aware pull; by default delegates to the unscoped pull. */
    suspend fun pull(after: Long, principal: SpeechPrincipal?): ClipMetadataPage? = pull(after)

    /** Pushes local metadata changes and returns one result per item. */
    suspend fun push(items: List<ClipMetadataPush>): List<ClipMetadataPushResult>?

    /** Principal-aware push; by default delegates to the unscoped push. */
    suspend fun push(items: List<ClipMetadataPush>, principal: SpeechPrincipal?): List<ClipMetadataPushResult>? =
        push(items)

    /** Whether the most recent push got an answer; defaults to true. */
    fun lastPushAnswered(): Boolean = true
}
