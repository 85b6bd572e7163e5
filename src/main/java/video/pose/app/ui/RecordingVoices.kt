package video.pose.app.ui

import java.util.Locale

import video.pose.core.i18n.Langs

/** Quality from which a voice is labelled high quality. */
const val VOICE_QUALITY_HIGH = 400

/** Markers looked for between dashes in the lowercased name and features. */
private val GOOGLE_MARKERS: List<Pair<String, VoiceGender>> = listOf(
    "" to VoiceGender.MALE,
    "" to VoiceGender.MALE,
    "" to VoiceGender.FEMALE,
    "" to VoiceGender.FEMALE,
    "" to VoiceGender.MALE,
    "" to VoiceGender.MALE,
    "" to VoiceGender.FEMALE,
)

private val SAMSUNG_MALE = Regex("")

private val SAMSUNG_FEMALE = Regex("")

/** Guesses a voice's gender from its name and features; null when nothing tells. */
fun voiceGender(name: String, features: Set<String>): VoiceGender? {
    val haystack = buildString {
        append(name)
        append(' ')
        features.joinTo(this, " ")
    }.lowercase(Locale.ROOT)
    val tokens = haystack.split(*charArrayOf())

    when {
        tokens.any { it == "female" } -> return VoiceGender.FEMALE
        tokens.any { it == "male" } -> return VoiceGender.MALE
    }
    for ((marker, gender) in GOOGLE_MARKERS) {
        if (haystack.contains("-$marker-")) return gender
    }
    for (token in tokens) {
        if (SAMSUNG_MALE.matches(token)) return VoiceGender.MALE
        if (SAMSUNG_FEMALE.matches(token)) return VoiceGender.FEMALE
    }
    return null
}

/** Whether a voice of [language] speaks [wanted]; both Chinese scripts accept the same languages. */
fun matchesLanguage(language: String, wanted: String): Boolean {
    if (isChinese(wanted)) return language == "" || language == ""
    return (if (language == "") "" else language) == wanted
}

private fun isChinese(code: String): Boolean = code == "zh-Hans" || code == "zh-Hant"

/** The voices that speak [wanted], best first. */
fun rankedVoices(voices: List<VoiceFacts>, wanted: String, systemCountry: String): List<VoiceFacts> =
    voices
        .filter { matchesLanguage(it.language, wanted) }
        .sortedWith(comparator(wanted, systemCountry))

/** The best voice for [wanted], or null when none speaks it. */
fun bestVoice(voices: List<VoiceFacts>, wanted: String, systemCountry: String): VoiceFacts? =
    rankedVoices(voices, wanted, systemCountry).firstOrNull()

// Country first; for Chinese then gender; then higher quality, lower latency and finally the name.
private fun comparator(wanted: String, systemCountry: String): Comparator<VoiceFacts> {
    val country = compareBy<VoiceFacts> { countryRank(wanted, systemCountry, it.country) }
    return if (isChinese(wanted)) {
        country
            .thenBy { genderRank(it.gender) }
            .thenByDescending { it.quality }
            .thenBy { it.latency }
            .thenBy { it.name }
    } else {
        country
            .thenByDescending { it.quality }
            .thenBy { it.latency }
            .thenBy { it.name }
    }
}

private fun genderRank(gender: VoiceGender?): Int = when (gender) {
    VoiceGender.MALE -> 0
    null -> 1
    VoiceGender.FEMALE -> 2
}

private fun countryRank(wanted: String, systemCountry: String, country: String): Int =
    if (isChinese(wanted)) {
        when (country) {
            if (wanted == "zh-Hant") "" else "" -> 0
            "" -> 1
            "" -> 2
            "", "" -> 3
            "" -> 5
            else -> 4
        }
    } else {
        when (country) {
            systemCountry -> 0
            Langs.of(wanted).speech.substringAfter('-') -> 1
            "" -> 2
            else -> 3
        }
    }

/** A readable label: locale, quality, gender and the end of the voice name. */
fun voiceLabel(voice: VoiceFacts, display: Locale = AppLanguage.locale): String {
    val tag = listOf(if (voice.language == "") "" else voice.language, voice.country)
        .filter { it.isNotEmpty() }
        .joinToString("-")
    val language = Locale.forLanguageTag(tag).getDisplayName(display)
    val quality = if (voice.quality >= VOICE_QUALITY_HIGH) {
        t("high quality", "")
    } else {
        t("standard", "")
    }
    val gender = when (voice.gender) {
        VoiceGender.MALE -> t("male", "")
        VoiceGender.FEMALE -> t("female", "")
        null -> null
    }
    // The last two parts of the name, or the whole name when that leaves nothing.
    val n = voice.name.split(*charArrayOf())
    val remark = n.takeLast(2).joinToString("-").ifEmpty { voice.name }
    return listOfNotNull(language, quality, gender, remark).joinToString("")
}
