package video.pose.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import video.pose.core.i18n.Langs
import java.util.Locale

/**
 * App-wide language setting. `choice == null` lets the account language or,
 * failing that, the device locale decide.
 */
object AppLanguage {
    /** null: account language or device locale; [SYSTEM]: device locale;
     *  otherwise a language code. Initialized from the pose.lang system property. */
    var choice by mutableStateOf(System.getProperty("pose.lang"))

    /** Language stored with the account; used when there is no explicit choice. */
    var accountChoice by mutableStateOf<String?>(null)

    /** Device locale tag; the fallback when nothing else decides. */
    var systemTag by mutableStateOf(java.util.Locale.getDefault().toLanguageTag())

    /**
     * Resolved on every read. The reads go through Compose state, so readers see changes to the
     * choice, the account language or the device tag.
     */
    val lang: String
        get() = resolve(choice, accountChoice, systemTag)

    val locale: Locale
        get() = localeOf(lang)

    /** Order is explicit choice ([SYSTEM] follows the device), a valid account
     *  language, then the device locale. */
    fun resolve(choice: String?, account: String?, systemTag: String): String =
        when {
            // Checked before the general non-null case so "system" is never taken as a language
            // code.
            choice == SYSTEM -> Langs.baseOf(systemTag)
            choice != null -> Langs.baseOf(choice)
            // The account value is used only when Langs accepts it, and it is returned without
            // baseOf.
            account != null && Langs.isLang(account) -> account
            else -> Langs.baseOf(systemTag)
        }

    /** Locale built from the speech tag of the given language code. */
    fun localeOf(code: String): Locale = Locale.forLanguageTag(Langs.of(code).speech)

    const val SYSTEM = "system"
    const val HTTP_HEADER = "X-Pose-Lang"
}
