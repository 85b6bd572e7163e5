package video.pose.core.i18n

/**
 * The supported languages and helpers for normalising language tags.
 */
object Langs {
    /** The 16 supported languages. */
    val ALL: List<Lang> = listOf(
        Lang("zh-Hans", "简体中文", "Simplified Chinese", "zh-CN", "b+zh+Hans", "han"),
        Lang("zh-Hant", "繁體中文", "Traditional Chinese", "zh-TW", "b+zh+Hant", "han"),
        Lang("en", "English", "English", "en-US", "", "latin"),
        Lang("es", "Español", "Spanish", "es-ES", "es", "latin"),
        Lang("fr", "Français", "French", "fr-FR", "fr", "latin"),
        Lang("de", "Deutsch", "German", "de-DE", "de", "latin"),
        Lang("it", "Italiano", "Italian", "it-IT", "it", "latin"),
        Lang("ja", "日本語", "Japanese", "ja-JP", "ja", "kana"),
        Lang("ko", "한국어", "Korean", "ko-KR", "ko", "hangul"),
        Lang("pt", "Português", "Portuguese (Brazil)", "pt-BR", "pt", "latin"),
        Lang("ru", "Русский", "Russian", "ru-RU", "ru", "cyrillic"),
        Lang("hi", "हिन्दी", "Hindi", "hi-IN", "hi", "devanagari"),
        Lang("vi", "Tiếng Việt", "Vietnamese", "vi-VN", "vi", "latin"),
        Lang("th", "ไทย", "Thai", "th-TH", "th", "thai"),
        Lang("id", "Bahasa Indonesia", "Indonesian", "id-ID", "in", "latin"),
        Lang("tr", "Türkçe", "Turkish", "tr-TR", "tr", "latin"),
    )

    /** Stable iteration order of the supported codes. */
    val CODES: List<String> = ALL.map { it.code }

    /** Fallback for any unknown tag / empty input. */
    const val FALLBACK = "en"

    /**
     * Codes must be unique, since associateBy keeps the last duplicate. "en" must be present, or
     * getValue in of() throws.
     */
    private val byCode: Map<String, Lang> = ALL.associateBy { it.code }

    /** True if [code] is one of the 16 supported. */
    fun isLang(code: String?): Boolean = code != null && byCode.containsKey(code)

    /** Descriptor for a code; unknown codes fall back to English. */
    fun of(code: String): Lang = byCode[code] ?: byCode.getValue(FALLBACK)

    /** Native name; unknown codes fall back to English. */
    fun native(code: String): String = of(code).native

    /** English name; unknown codes fall back to English. */
    fun english(code: String): String = of(code).english

    /**
     * Best-effort base tag for arbitrary/messy input.
     *
     * Handles `zh`/`yue`/region nuance, drops other regions.
     *
     * Returns `"en"` for null/blank/unknown.
     */
    fun baseOf(tag: String?): String {
        // Both '-' and '_' separate subtags, and empty pieces are dropped. For example, " zh_TW "
        // becomes ["zh", "TW"] and "en--US" becomes ["en", "US"].
        val parts = (tag ?: "").trim().split('-', '_').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return FALLBACK
        // Lowercasing lets "EN" and "Fr" match the lowercase codes.
        val lang = parts[0].lowercase()
        // Chinese: distinguish Traditional from Simplified by script/region.
        if (lang == "zh" || lang == "cmn" || lang == "yue") {
            val rest = parts.drop(1).map { it.lowercase() }
            return when {
                // Explicit script subtag is authoritative ("zh-Hans"/"zh-Hant").
                "hans" in rest -> "zh-Hans"
                "hant" in rest -> "zh-Hant"
                // This comes after the script checks, so "yue-Hans" still gives Simplified.
                lang == "yue" -> "zh-Hant" // Cantonese is Traditional-script
                // Region = Taiwan / Hong Kong / Macau → Traditional.
                rest.any { it == "tw" || it == "hk" || it == "mo" } -> "zh-Hant"
                else -> "zh-Hans" // bare zh / other regions / cmn → Simplified
            }
        }
        // Normalise legacy "in" → Indonesian.
        val code = if (lang == "in") "id" else lang
        // Regions are ignored outside Chinese: "pt-PT" and "pt-BR" both give "pt". "in-ID" gives
        // "id", and "xx" gives "en".
        return if (byCode.containsKey(code)) code else FALLBACK
    }

    // Script class for a code point, used by guessByScript below.
    private fun scriptOf(char: Char): String? {
        // Each UTF-16 unit is classified alone. Surrogate halves match no range, so characters
        // outside the Basic Multilingual Plane are never counted.
        val c = char.code
        return when {
            (c in 0x3040..0x30ff) || (c in 0x31f0..0x31ff) -> "kana"
            (c in 0xac00..0xd7af) || (c in 0x1100..0x11ff) || (c in 0x3130..0x318f) -> "hangul"
            (c in 0x4e00..0x9fff) || (c in 0x3400..0x4dbf) || (c in 0xf900..0xfaff) -> "han"
            c in 0x0400..0x04ff -> "cyrillic"
            c in 0x0e00..0x0e7f -> "thai"
            c in 0x0900..0x097f -> "devanagari"
            // The higher ranges cover accented Latin letters, including the Vietnamese ones at
            // 0x1e00..0x1eff.
            c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code ||
                c in 0x00c0..0x024f || c in 0x1e00..0x1eff
            -> "latin"
            else -> null
        }
    }

    /**
     * Cheap script-based guess. Maps a string's dominant Unicode *script*
     * to a plausible language.
     *
     * Returns `null` when the script doesn't disambiguate language by
     * itself (e.g. Latin).
     *
     * [candidates] (optional) picks the Chinese variant for Han text: the
     * first of `zh-Hans`/`zh-Hant` in it wins, otherwise `zh-Hans`.
     */
    fun guessByScript(text: String, candidates: List<String> = emptyList()): String? {
        val counts = HashMap<String, Int>()
        for (ch in text) {
            scriptOf(ch)?.let { counts[it] = (counts[it] ?: 0) + 1 }
        }
        // Kana/hangul are unambiguous (ja/ko) — any presence wins outright,
        // overriding heavier Han roots (e.g. "こんにちは 世界").
        val script: String? = when {
            // Kana is checked before hangul, so text mixing both guesses Japanese. A single kana
            // or hangul character outweighs any number of Latin or Han ones.
            counts.containsKey("kana") -> "kana"
            counts.containsKey("hangul") -> "hangul"
            else -> counts.maxByOrNull { it.value }?.key
        }
        // A Latin majority yields null, as does empty or unclassified text. Ties between other
        // scripts follow HashMap iteration order.
        return when (script) {
            "kana" -> "ja"
            "hangul" -> "ko"
            "han" -> candidates.firstOrNull { it == "zh-Hans" || it == "zh-Hant" } ?: "zh-Hans"
            "cyrillic" -> "ru"
            "thai" -> "th"
            "devanagari" -> "hi"
            else -> null
        }
    }
}
