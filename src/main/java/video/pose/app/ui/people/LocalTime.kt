package video.pose.app.ui.people

import video.pose.app.chat.MemberLocal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * A member's place and local wall-clock time from the location samples they shared. The
 * place is rendered in the reader's language when a sample carries one ("自宅" in Japanese
 * even when the writer is on the other side of the planet), and the time displays in the
 * viewer's locale. Pure formatting; the ticker is in the People screen.
 */
object LocalTime {
    /** The translation for [lang], its regional or base-language fallback, English, or the
     *  first available one. */
    fun placeName(place: Map<String, String>?, lang: String): String? {
        // A null or empty map returns null here, so `place.values.first()` below can never throw.
        if (place.isNullOrEmpty()) return null
        // For example, "pt-PT" gives "pt". Lowercasing lets tags like "ZH-TW" reach the zh branch.
        val base = lang.substringBefore('-').lowercase()
        // Lookup order: the exact tag, then zh-CN or pt-BR for any Chinese or Portuguese region,
        // then the base language, then English, then the map's first entry.
        return findPlace(place, lang)
            ?: (if (base == "zh") findPlace(place, "zh-CN") else null)
            ?: (if (base == "pt") findPlace(place, "pt-BR") else null)
            ?: findPlace(place, base)
            ?: findPlace(place, "en")
            ?: place.values.first()
    }

    /** Case-insensitive match on the language tag. */
    private fun findPlace(place: Map<String, String>, tag: String): String? =
        place.entries.firstOrNull { (k, _) -> k.equals(tag, ignoreCase = true) }?.value

    /** "15:04" in the writer's zone; null when there is no valid tz to read in. */
    fun time(tz: String?, nowMs: Long, locale: Locale): String? {
        // `ZoneId.of` throws on an unknown or malformed id. That case is treated like a missing
        // tz.
        val zone = tz?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: return null
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
            .format(Instant.ofEpochMilli(nowMs).atZone(zone))
    }

    /** "自宅 · 15:04", either half alone, or empty when nothing is known. */
    fun line(local: MemberLocal?, nowMs: Long, lang: String, locale: Locale): String {
        val place = placeName(local?.place, lang)
        val time = time(local?.tz, nowMs, locale)
        // Only the halves that are present are joined, so both missing gives "".
        return listOfNotNull(place, time).joinToString(" · ")
    }

    /** The next wall-clock minute boundary after [nowMs]: minute-drift-free without waking
     *  every second. */
    fun nextMinute(nowMs: Long): Long = (nowMs / 60_000L + 1) * 60_000L
}
