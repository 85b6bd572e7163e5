package video.pose.app.chat

/** Result of asking the archive seam. */
sealed interface ArchiveAnswer {
    /** The archive change went through; carries the resulting archive state and memberships. */
    data class Done(
        val group: String,
        val archived: Boolean,
        val archivedAt: Long?,
        val memberships: List<ChatMembership>,
    ) : ArchiveAnswer

    /** The archive rule refused because the caller is not the owner. */
    object NotOwner : ArchiveAnswer

    /** This account holds no membership for the group. */
    object NotMember : ArchiveAnswer

    /** The owner archive limit is reached. */
    data class Limit(val limit: Int) : ArchiveAnswer

    /** A recording is live. */
    object RecordingLive : ArchiveAnswer

    /**
     * Offline outcome. Unlike Failed, it carries no status or code for the caller to inspect.
     */
    object Offline : ArchiveAnswer

    /** A non-success outcome with its status and optional code. */
    data class Failed(
        val status: Int,
        val code: String?,
    ) : ArchiveAnswer
}
