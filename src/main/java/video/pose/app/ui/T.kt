package video.pose.app.ui

/**
 * The UI text in the current [AppLanguage]: English and Simplified Chinese are the given
 * templates, every other language is looked up in [Strings] and falls back to English. Then each
 * `{name}` placeholder is filled with its argument.
 */
fun t(en: String, zh: String, vararg args: Pair<String, Any?>): String =
    tIn(AppLanguage.lang, en, zh, *args)

/** [t] in the given language code rather than the current one. */
fun tIn(lang: String, en: String, zh: String, vararg args: Pair<String, Any?>): String {
    val template = when (lang) {
        "en" -> en
        "zh-Hans" -> zh
        else -> Strings.lookup(lang, en, zh) ?: en
    }
    return args.fold(template) { text, (name, value) -> text.replace("{$name}", value.toString()) }
}

/** The text pair kept unresolved, so it follows later language changes. */
internal fun s(en: String, zh: String, vararg args: Pair<String, Any>): S = S(en, zh, *args)
