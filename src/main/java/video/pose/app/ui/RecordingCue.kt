package video.pose.app.ui

/**
 * A voice cue: its localized [text] and its [kind]. [english] and [chinese] give the
 * text as spoken in each language, with counts in the arguments spelled out for speech.
 */
data class RecordingCue(val text: S, val kind: Kind) {
    val english: String get() = spoken("en")
    val chinese: String get() = spoken("zh-Hans")
    /**
     * Each argument value goes through spokenCount for lang; keys and both templates pass through
     * unchanged.
     */
    fun spoken(lang: String): String =
        tIn(lang, text.en, text.zh, *text.args.map { (k, v) -> k to spokenCount(v, lang) }.toTypedArray())

    enum class Kind {
        COUNTDOWN,
        TICK,
        START,
        WAITING,
        STOP,
        WARNING,
    }
}
