package video.pose.app.captions

import video.pose.core.i18n.Langs

/** The caption display modes. */
const val CAPTION_MODE_TRANSLATED = "translated"
/**
 * Like translated, this mode requests the target language whenever it differs from the
 * transcript's.
 */
const val CAPTION_MODE_BOTH = "both"
/**
 * In this mode captionRequestLanguage always returns null, so no other language is requested.
 * These strings are wire values: decodeDisplay rejects any captionMode outside CAPTION_MODES.
 */
const val CAPTION_MODE_ORIGINAL = "original"

/** The caption languages: every code in [Langs]. */
val CAPTION_LANGUAGES: List<String> = Langs.CODES

/** Languages the app can read as cues: [CAPTION_LANGUAGES] plus Arabic. */
val CAPTION_READABLE_LANGUAGES: List<String> = CAPTION_LANGUAGES + "ar"

/** The caption display modes in order. */
val CAPTION_MODES: List<String> = listOf(CAPTION_MODE_ORIGINAL, CAPTION_MODE_TRANSLATED, CAPTION_MODE_BOTH)

/** The caption-language menu: code + native name pairs. */
val CAPTION_MENU_LANGUAGES: List<Pair<String, String>> = Langs.ALL.map { it.code to it.native }

/** Just the codes of [CAPTION_MENU_LANGUAGES]. */
val CAPTION_MENU_CODES: List<String> = CAPTION_MENU_LANGUAGES.map { it.first }

/**
 * The language to request captions in: [target] when captions are on, the mode is not
 * [CAPTION_MODE_ORIGINAL] and the target differs from the transcript's own language; otherwise null.
 */
fun captionRequestLanguage(captionsOn: Boolean, mode: String, target: String?, transcriptLang: String?): String? =
    target?.takeIf { captionsOn && mode != CAPTION_MODE_ORIGINAL && it != transcriptLang }
