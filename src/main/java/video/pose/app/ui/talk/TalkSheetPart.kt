package video.pose.app.ui.talk

/** One part of the unified message sheet. */
internal enum class TalkSheetPart {
    /**
     * Reordering entries changes each entry's ordinal.
     */
    HEADER, REACT, COPY, EDIT, PIN, QUOTE, FORWARD, SAVE_GALLERY, SHARE, INFO, SAVE, SELECT, DELIVERY,
    DELETE,
}
