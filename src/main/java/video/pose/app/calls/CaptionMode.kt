package video.pose.app.calls

/**
 * Subtitle display mode:
 *
 * - [TRANSLATION] — auto-subtitles, preferring the translation into the viewer's language.
 * - [ORIGINAL] — show only the speaker's spoken original in their recognized culture.
 * - [BILINGUAL] — stacked original + translation pair.
 */
enum class CaptionMode(val key: String) {
    /** Live translation subtitles. */
    TRANSLATION("translation"),
    /** Transcript original only, in the speaker's recognized culture. */
    ORIGINAL("original"),
    /** Stacked: original and translation together. */
    BILINGUAL("bilingual");

    /** The next mode in the cycle translation → original → bilingual → translation. */
    fun next(): CaptionMode = entries[(ordinal + 1) % entries.size]

    /**
     * Lookup compares against key, not the enum name, so renaming a constant keeps stored
     * preferences readable; a null key matches nothing and also yields ORIGINAL.
     */
    companion object {
        /** The mode stored under [key]; unknown keys fall back to [ORIGINAL]. */
        fun of(key: String?): CaptionMode = entries.firstOrNull { it.key == key } ?: ORIGINAL
    }
}
