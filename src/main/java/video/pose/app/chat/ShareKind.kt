package video.pose.app.chat

/** Share kinds, each with a one-letter code. */
enum class ShareKind(val letter: Char) {
    RUN('v'), FOLDER('f'), DEMO('d'), DEMO_FOLDER('e');

    /**
     * Throws NoSuchElementException for a letter that no kind uses.
     */
    companion object { fun of(letter: Char): ShareKind = entries.first { it.letter == letter } }
}
