/*
 * Carries one change to a video thread, with a nullable item reference, ordinal and publication
 * sequence.
 */
package video.pose.app.album.threads

data class VideoThreadEvent(
    val threadId: String,
    val change: String,
    val itemRef: ThreadRef?,
    val ordinal: Long?,
    val publicationSeq: Long?,
    val activitySeq: Long,
    val backfill: Boolean,
) {
    companion object {
        /**
         * Known change names; the constructor does not check change against them.
         */
        val CHANGES = setOf("created", "item", "edit", "delete", "hidden", "restored")
    }
}
