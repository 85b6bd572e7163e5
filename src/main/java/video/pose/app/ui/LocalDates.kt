package video.pose.app.ui

import android.icu.text.DateTimePatternGenerator
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Locale-aware date strings built from skeletons via [DateTimePatternGenerator],
 * with one cached formatter per skeleton and locale.
 */
object LocalDates {

    /**
     * Keyed by skeleton and locale, so a language change builds a new formatter instead of reusing
     * one for the old locale.
     */
    private val formatters = ConcurrentHashMap<Pair<String, Locale>, DateTimeFormatter>()

    /** Formats the date at noon in the system zone. */
    fun format(date: LocalDate, skeleton: String, locale: Locale = AppLanguage.locale): String =
        format(date.atTime(12, 0).atZone(ZoneId.systemDefault()), skeleton, locale)

    fun format(at: ZonedDateTime, skeleton: String, locale: Locale = AppLanguage.locale): String {
        // Under a race two threads may each build a formatter, but only one is kept. Both come
        // from the same skeleton and locale.
        val formatter = formatters.getOrPut(skeleton to locale) { formatter(skeleton, locale) }
        return at.format(formatter)
    }

    /** Best pattern for the skeleton in the locale; the medium localized date style
     * if that fails. */
    private fun formatter(skeleton: String, locale: Locale): DateTimeFormatter =
        try {
            val pattern = DateTimePatternGenerator.getInstance(locale).getBestPattern(skeleton)
            DateTimeFormatter.ofPattern(pattern, locale)
        } catch (_: RuntimeException) {
            // This fallback ignores the skeleton, so its fields may differ from the ones the
            // skeleton asked for.
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
        }
}
