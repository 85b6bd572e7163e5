package video.pose.app.calls

import video.pose.core.i18n.Langs

object CaptionTexts {
    /**
     * Pick what to render given the mode, the speaker's original utterance, the translations
     * (lang → text), the speaker's language, and mine. A translation is only used when it exists
     * for my base language, isn't blank, and the speaker isn't already speaking that language.
     */
    fun of(
        original: String,
        spokenLang: String,
        translations: Map<String, String>,
        mine: String,
        mode: CaptionMode,
    ): CaptionText {
        // Translations are keyed by base language, so mine is reduced to its base before lookup.
        val myBase = Langs.baseOf(mine)
        val translated = translations[myBase]
            ?.takeIf { it.isNotBlank() && Langs.baseOf(spokenLang) != myBase }
        return when (mode) {
            CaptionMode.ORIGINAL -> CaptionText(original)
            CaptionMode.TRANSLATION -> translated?.let { CaptionText(it, translated = true) }
                ?: CaptionText(original)
            CaptionMode.BILINGUAL -> {
                if (translated != null && original.isNotBlank()) {
                    CaptionText(primary = original, secondary = translated, translated = true)
                } else {
                    // Without a usable pair, show the original, else the translation, else an
                    // empty line.
                    CaptionText(original.ifBlank { translated.orEmpty() })
                }
            }
        }
    }
}
