package video.pose.app.ui

import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale
import video.pose.app.camera.AppSettings
import video.pose.core.i18n.Langs

/** Keeps the in-app language choice and the platform's per-app locale (API 33+) in
 *  step. Platform reads and writes are best-effort: a failure is treated as no value. */
object PlatformLanguage {
    /** The first system locale where the best-effort read yields one, else the JVM
     *  default. */
    fun systemTag(context: Context): String =
        runCatching {
            // LocaleManager.systemLocales exists only from API 33; older versions read the system
            // Resources configuration.
            val locales = if (Build.VERSION.SDK_INT >= 33) {
                context.getSystemService(LocaleManager::class.java)?.systemLocales
            } else {
                Resources.getSystem().configuration.locales
            }
            // An empty list yields null, which falls through to the JVM default, as does any
            // thrown failure.
            locales?.takeIf { !it.isEmpty }?.get(0)?.toLanguageTag()
        }.getOrNull() ?: Locale.getDefault().toLanguageTag()

    /** The current platform app locale ([LocaleManager.getApplicationLocales]) — what the
     *  system Languages screen picks. Null before API 33, when none is set, or when the
     *  read fails. */
    private fun appTag(context: Context): String? {
        if (android.os.Build.VERSION.SDK_INT < 33) return null   // no per-app platform locale before API 33
        return runCatching {
            context.getSystemService(android.app.LocaleManager::class.java)
                ?.applicationLocales?.takeIf { !it.isEmpty }?.get(0)?.toLanguageTag()
        }.getOrNull()
    }

    /** Push the chosen language into the platform's own per-app locale, so the system
     *  Languages screen and the in-app menu agree. A [choice] that is not a known language
     *  clears the override. The platform is only written when its base language differs,
     *  and the pushed value (empty for none) is recorded in [settings]. */
    fun publish(context: Context, choice: String?, settings: AppSettings) {
        if (android.os.Build.VERSION.SDK_INT < 33) return
        // Null or any choice Langs.isLang rejects becomes null, which clears the platform
        // override.
        val wanted = choice?.takeIf { Langs.isLang(it) }
        // Shared with refresh, which calls this while already holding the lock; JVM monitors are
        // reentrant, so that nested entry does not block.
        synchronized(platformLock) {
            // Only the base language is compared, so a platform tag that differs only by region is
            // not rewritten.
            if (appTag(context)?.let(Langs::baseOf) != wanted) {
                // A failed write is swallowed, and the setting below is still recorded.
                runCatching {
                    context.getSystemService(LocaleManager::class.java)?.applicationLocales =
                        if (wanted == null) LocaleList.getEmptyLocaleList()
                        else LocaleList.forLanguageTags(wanted)
                }
            }
            // Empty means "no override"; null means nothing recorded yet, which makes refresh
            // publish.
            settings.platformLanguage = wanted ?: ""
        }
    }

    /** Reconcile the stored choice against the platform's current locale on resume, then
     *  load the string table. With nothing recorded yet the choice is published; a platform
     *  locale changed outside the app is adopted, and a platform override cleared outside
     *  the app switches a chosen language back to "system". A `pose.lang` pin skips all of
     *  this. */
    fun refresh(context: Context, settings: AppSettings) {
        // With the pin set, neither the system tag nor the string table is touched here.
        if (System.getProperty("pose.lang") != null) return
        AppLanguage.systemTag = systemTag(context)
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            synchronized(platformLock) {
                // No platform locale gives "", which matches a recorded "" and counts as
                // unchanged.
                val platform = appTag(context)?.let(Langs::baseOf).orEmpty()
                val chosen = settings.language.value
                when (val recorded = settings.platformLanguage) {
                    null -> publish(context, chosen, settings)
                    platform -> Unit   // still ours — nothing moved under us
                    else -> if (platform.isNotEmpty()) {
                        settings.platformLanguage = platform
                        settings.setLanguage(platform, false)
                    } else {
                        // Cleared externally: follow the system language again.
                        settings.platformLanguage = ""
                        // Only a real language is switched back; a choice already outside Langs
                        // stays as it is.
                        if (chosen != null && Langs.isLang(chosen)) {
                            settings.setLanguage("system", false)
                        }
                    }
                }
            }
        }
        // Reached on every version once past the pin, including before API 33.
        Strings.table(AppLanguage.lang)
    }

    private val platformLock = Any()
}
