/*
 * Builds two settings pages that list every language in Langs.ALL under a leading "follow" row:
 * one page for the app language and one for the speech language. Each page decides whether the
 * follow row is selected, and in that case passes a null selection so that no language row is
 * marked. Callbacks are wrapped so that each choice is reported first and onDone is called after
 * it.
 */
package video.pose.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.t
import video.pose.core.i18n.Langs

@Composable
fun LanguagePage(language: String?, onLanguage: (String) -> Unit, onDone: () -> Unit) {
    // The page follows the system when "system" is stored, or when nothing is stored and
    // AppLanguage.accountChoice is also null.
    val follows = language == "system" || (language == null && AppLanguage.accountChoice == null)
    LanguageList(
        follow = t("Follow system", "跟随系统") + " · " + Langs.native(Langs.baseOf(AppLanguage.systemTag)),
        followSelected = follows,
        selected = if (follows) null else AppLanguage.lang,
        onFollow = remember(onLanguage, onDone) { { onLanguage("system"); onDone() } },
        onPick = remember(onLanguage, onDone) { { onLanguage(it); onDone() } },
    )
}

/** Summary line for the speech language choice. */
fun speechLanguageSummary(choice: String?, resolved: String) =
    if (choice == "ui" || (choice == null && resolved == AppLanguage.lang))
        t("Same as the app", "跟随界面语言") + " · " + Langs.native(resolved)
    else Langs.native(resolved)

@Composable
fun SpeechLanguagePage(controls: ControlSettings, onDone: () -> Unit) {
    // A null speech choice counts as following the app only while the resolved language equals
    // AppLanguage.lang; otherwise the row for the resolved language is marked.
    val follows = controls.speechLanguage == "ui" ||
        (controls.speechLanguage == null && controls.resolvedSpeechLanguage == AppLanguage.lang)
    LanguageList(
        follow = t("Same as the app", "跟随界面语言") + " · " + Langs.native(AppLanguage.lang),
        followSelected = follows,
        selected = if (follows) null else controls.resolvedSpeechLanguage,
        onFollow = remember(controls, onDone) { { controls.onSpeechLanguage("ui"); onDone() } },
        onPick = remember(controls, onDone) { { controls.onSpeechLanguage(it); onDone() } },
    )
}

@Composable
private fun LanguageList(follow: String, followSelected: Boolean, selected: String?, onFollow: () -> Unit, onPick: (String) -> Unit) {
    ChoiceRow(follow, followSelected, onClick = onFollow)
    Langs.ALL.forEach { lang ->
        val pick = remember(onPick, lang) { { onPick(lang.code) } }
        ChoiceRow(lang.native, lang.code == selected, onClick = pick)
    }
    Spacer(Modifier.height(16.dp))
}
