package video.pose.app.album.threads

/**
 * A live thread item, or a tombstone that carries only identity and ordering
 * data and no content.
 */
sealed interface ThreadItem {
    /**
     * Declared on both variants, so a tombstone still keeps its identity and place in the thread
     * without any content.
     */
    val ref: ThreadRef
    val ordinal: Long
    val revision: Long
    val sourceSeq: Long

    /**
     * Equal to another tombstone only when all four fields match.
     */
    data class Tombstone(
        override val ref: ThreadRef,
        override val ordinal: Long,
        override val revision: Long,
        override val sourceSeq: Long,
    ) : ThreadItem

    data class Live(
        override val ref: ThreadRef,
        override val ordinal: Long,
        val publicationSeq: Long?,
        val origin: ItemOrigin,
        override val revision: Long,
        override val sourceSeq: Long,
        val author: ThreadAuthor,
        val createdAtMs: Long?,
        val anchor: ThreadAnchor,
        val mentions: List<ThreadMention>,
        val replyTo: ThreadRef?,
        val body: ItemBody,
    ) : ThreadItem {
        /** Video-scoped anchors belong to the whole video, all others are timed. */
        val section: Section
            get() = if (anchor.scope == AnchorScope.VIDEO) {
                Section.WHOLE
            } else {
                // Every AnchorScope other than VIDEO lands here.
                Section.TIMED
            }

        /** The recording type of a voiceover body, or null for any other body. */
        val recordingType: RecordingType?
            get() = (body as? ItemBody.Voiceover)?.recordingType
    }
}
