package video.pose.app.support

import java.util.Locale
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import video.pose.core.i18n.Langs

/**
 * Settings knowledge: which keys apply, which do not apply on this device,
 * and how raw values are brought into canonical form.
 */
object ActionSettings {
    val LANGUAGES = Langs.CODES
    val APPEARANCES = listOf("system", "light", "dark")
    val REVIEW_LAYOUTS = listOf("grid", "list")

    /** Settings the app applies. */
    private val applied = setOf("keepScreenOn", "language", "appearance", "talk.readAloud", "talk.notify", "review.layout")

    /** Settings that do not apply on this device. */
    private val notOnThisDevice = setOf("talk.listen", "storage.autoDownload")

    fun support(key: String): SettingSupport = when {
        key in applied -> SettingSupport.APPLIES
        key in notOnThisDevice -> SettingSupport.NOT_ON_THIS_DEVICE
        else -> SettingSupport.UNKNOWN
    }

    /** Map a raw language tag to one of [LANGUAGES], or null. */
    fun language(raw: String): String? {
        // Underscores become hyphens and case is folded, so " zh_TW" is checked as "zh-tw".
        val tag = raw.trim().replace('_', '-').lowercase(Locale.ROOT)
        // Accept well-formed language tags only, not arbitrary strings.
        if (!Regex("^[a-z]{2,3}(-[a-z0-9]{2,8}){0,3}$").matches(tag)) return null
        // An exact match returns the entry as spelled in LANGUAGES, not the folded tag.
        LANGUAGES.firstOrNull { it.lowercase(Locale.ROOT) == tag }?.let { return it }
        // Collapse Chinese region and script tags to zh-Hans / zh-Hant.
        return when {
            // The "(-|$)" guard stops tags such as "zh-cnx" from counting as zh-cn.
            tag == "zh" || Regex("^zh-(cn|sg|hans)(-|$)").containsMatchIn(tag) -> "zh-Hans"
            Regex("^zh-(tw|hk|mo|hant)(-|$)").containsMatchIn(tag) -> "zh-Hant"
            else -> {
                // Fall back to the base language, so "xx-yy" maps to "xx" when LANGUAGES has it. A
                // "zh" base that matched neither rule above gives null.
                val base = tag.substringBefore('-')
                LANGUAGES.firstOrNull { base != "zh" && it.lowercase(Locale.ROOT) == base }
            }
        }
    }

    /** Canonical form of a setting value, or null when the key is unknown or the value is invalid. */
    fun canonical(key: String, value: JsonPrimitive): JsonPrimitive? = when (key) {
        "language" -> text(value)?.let { language(it) }?.let { JsonPrimitive(it) }
        "appearance" -> enum(value, APPEARANCES)?.let { JsonPrimitive(it) }
        "review.layout" -> enum(value, REVIEW_LAYOUTS)?.let { JsonPrimitive(it) }
        "keepScreenOn", "talk.notify", "talk.readAloud" -> value.takeIf { !it.isString }
            ?.booleanOrNull?.let { JsonPrimitive(it) }
        else -> null
    }

    /** The string content of a JSON string primitive, or null for other primitives. */
    private fun text(value: JsonPrimitive): String? = value.takeIf { it.isString }?.content

    /**
     * Only JSON strings match, trimmed and case-folded, so " Dark " gives "dark".
     */
    private fun enum(value: JsonPrimitive, values: List<String>): String? =
        text(value)?.trim()?.lowercase(Locale.ROOT)?.let { v -> values.firstOrNull { it == v } }
}
