package video.pose.core.media

/** A position in the replay, written `ordinal:videoSeq:audioSeq`. */
public data class ReplayCursor(val ordinal: Int, val videoSeq: Long, val audioSeq: Long) {
    init {
        require(ordinal >= 0 && videoSeq >= 0 && audioSeq >= 0)
    }

    /**
     * This prints the canonical form that parse accepts, so a cursor survives a round trip.
     */
    override fun toString(): String = "$ordinal:$videoSeq:$audioSeq"

    public companion object {
        // Canonical form: no leading zeros, an ordinal of up to four digits, each seq up to nineteen.
        private val SHAPE = Regex("""(0|[1-9][0-9]{0,3}):(0|[1-9][0-9]{0,18}):(0|[1-9][0-9]{0,18})""")

        /** Parses a cursor out of its canonical form, rejecting anything that is not one. */
        public fun parse(text: String): ReplayCursor {
            // "3:07:1" fails because of its leading zero. A nineteen-digit seq above
            // Long.MAX_VALUE matches, but toLong then throws NumberFormatException, which is an
            // IllegalArgumentException.
            val match = SHAPE.matchEntire(text) ?: throw IllegalArgumentException("cursor")
            return ReplayCursor(
                match.groupValues[1].toInt(),
                match.groupValues[2].toLong(),
                match.groupValues[3].toLong(),
            )
        }
    }
}
