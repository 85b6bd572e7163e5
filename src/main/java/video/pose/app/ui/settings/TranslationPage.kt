package video.pose.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.calls.CaptionMode
import video.pose.app.captions.CAPTION_MENU_LANGUAGES
import video.pose.app.captions.MediaPrefs
import video.pose.app.captions.MediaPrefsRemote
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.SwitchRow
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

// Translation hub: a master "Translation" toggle, the chosen language, caption settings, and
// (for accounts) the whole-account auto-translate switch + auto-name from summary — all in one place.

@Composable
fun rememberTranslationSettings(graph: AppGraph): TranslationSettings = remember(graph) {
    TranslationSettings(graph.appSettings, graph.mediaPrefs, graph::setCallCaptionMode)
}

// ON while any translator is active in any mode — Original alone translates nothing, so it can't say "on"
fun translationOn(mode: String, talkTranslate: Boolean, voiceoverTranslate: Boolean) =
    mode != "original" || talkTranslate || voiceoverTranslate

// Translation is ONE switch: turning it OFF sets the video-caption mode to Original AND turns talk and
// voice-over translation off AND sets the call caption mode to Original — so every translator goes quiet
// together. Turning it ON sets the caption mode to translated and turns talk and voice-over translation on.
fun TranslationSettings.setTranslation(on: Boolean) {
    app.setCaptionMode(if (on) "translated" else "original")
    app.setTalkTranslate(on)
    app.setVoiceoverTranslate(on)
    // The call caption mode uses the CaptionMode enum, not the caption-mode strings.
    onCallMode(if (on) CaptionMode.TRANSLATION else CaptionMode.ORIGINAL)
}

// target language: the saved pick, else the app's language
fun translationTarget(saved: String?) = saved ?: AppLanguage.lang

/**
 * A code missing from the menu list is shown as the raw code.
 */
fun translationLanguageName(code: String) =
    CAPTION_MENU_LANGUAGES.firstOrNull { it.first == code }?.second ?: code

/**
 * Any mode other than "original" or "both", including "translated", is labelled Translation.
 */
private fun modeLabel(mode: String) = when (mode) {
    "original" -> t("Original", "原文")
    "both" -> t("Both", "原文+译文")
    else -> t("Translation", "译文")
}

// One-glance summary for the Settings list: ONE Translation — off, or what it translates to + how it shows.
fun translationSummary(language: String?, captionsOn: Boolean, mode: String, talk: Boolean, voiceover: Boolean): Summary =
    if (!translationOn(mode, talk, voiceover)) Summary(t("Off", "关"))
    else Summary(
        translationLanguageName(translationTarget(language)) + " · " +
            if (captionsOn) modeLabel(mode) else t("Captions off", "字幕关")
    )

@Composable
fun rememberTranslationSummary(settings: TranslationSettings): Summary {
    val app = settings.app
    val language by app.captionLanguage.collectAsState()
    val on by app.captionsOn.collectAsState()
    val mode by app.captionMode.collectAsState()
    val talk by app.talkTranslate.collectAsState()
    val voiceover by app.voiceoverTranslate.collectAsState()
    // This summary does not read the account auto-translate, so it can say Off while the page
    // switch shows on.
    return translationSummary(language, on, mode, talk, voiceover)
}

// account preference: show the new value at once, then take what the write returns, or go back to the
// previous value if it returns nothing.
private fun setAccount(
    scope: CoroutineScope,
    prefs: androidx.compose.runtime.MutableState<MediaPrefs?>,
    next: MediaPrefs,
    write: suspend () -> MediaPrefs?
) {
    val before = prefs.value
    prefs.value = next
    // Before is captured when the call is made. If two writes overlap, the one that finishes last
    // sets the value, and a write that returns nothing restores whatever was shown before its own
    // call.
    scope.launch { prefs.value = write() ?: before }
}

// Translation: ONE switch (on = translating across every surface); when on, the language, live captions,
// and caption display, plus — for accounts — the whole-account auto switches.
@Composable
fun TranslationPage(settings: TranslationSettings, onOpen: (SettingsPage) -> Unit) {
    val app = settings.app
    val language by app.captionLanguage.collectAsState()
    val captionsOn by app.captionsOn.collectAsState()
    val captionMode by app.captionMode.collectAsState()
    val talk by app.talkTranslate.collectAsState()
    val voiceover by app.voiceoverTranslate.collectAsState()
    val remote = settings.account
    // Keyed on remote, so switching account clears the old account's prefs until the new read
    // lands.
    val prefs = remember(remote) { mutableStateOf<MediaPrefs?>(null) }
    // any translator on => translating; the server auto-setting alone still flips the single switch on
    val on = translationOn(captionMode, talk, voiceover) || prefs.value?.autoTranslate == true
    val scope = rememberCoroutineScope()
    // A read that returns null keeps the whole-account section hidden.
    LaunchedEffect(remote) { prefs.value = remote?.read() }

    // ── the single translate switch (everything below follows it) ──
    SwitchRow(t("Translation", "翻译"), on, onChange = {
        settings.setTranslation(it)
        // on an account, mirror the one switch onto the server auto-translate when it differs
        val p = prefs.value
        // When the account value has not loaded yet, p?.autoTranslate is null, so this always
        // differs from it and the write still goes out.
        if (remote != null && !(p?.autoTranslate == it)) {
            // With a loaded value the change shows at once and is undone if the write returns
            // nothing. Without one there is nothing to undo to, so prefs change only if the write
            // returns a value.
            if (p != null) setAccount(scope, prefs, p.copy(autoTranslate = it)) { remote.write(autoTranslate = it) }
            else scope.launch { remote.write(autoTranslate = it)?.let { p2 -> prefs.value = p2 } }
        }
    })

    // translation-only sub-settings, shown only while translation is on
    if (on) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = Pose.row2).clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Button) { onOpen(SettingsPage.TRANSLATION_LANGUAGE) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 takes the free width and pushes the chevron to the end.
            Column(Modifier.weight(1f)) {
                Text(t("Translation language", "翻译语言"), color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
                Text(translationLanguageName(translationTarget(language)), color = Pose.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            Text("›", color = Pose.textSecondary, style = MaterialTheme.typography.titleLarge)
        }
    }

    // ── captions: the caption bar is its own toggle ──
    SwitchRow(t("Video captions", "视频字幕"), captionsOn, app::setCaptionsOn)

    // what the bar shows — display mode only
    if (on && captionsOn) {
        SectionTitle(t("Caption display", "字幕显示"))
        for (mode in listOf("original", "translated", "both")) {
            TranslationRadioRow(modeLabel(mode), captionMode == mode) { app.setCaptionMode(mode) }
        }
    }

    // ── talk / spoken-word translation, each its own ON/OFF, gated by the one Translation switch ──
    if (on) {
        SwitchRow(t("Show Chat translations", "聊天显示翻译"), talk, app::setTalkTranslate)
        SwitchRow(t("Show voice-over translations", "讲解显示翻译"), voiceover, app::setVoiceoverTranslate)
    }

    // ── whole account: the server auto-translate + auto-name from summary ──
    val p = prefs.value
    if (remote != null && p != null) {
        SectionTitle(t("Whole account", "整个帐号"))
        // server auto-translate is shown only while translation is on
        if (on) {
            // Hidden only when on is false, and on is false only when autoTranslate is false, so a
            // hidden switch never hides a true value.
            SwitchRow(t("Auto-translate", "自动翻译"), p.autoTranslate, onChange = { setAccount(scope, prefs, p.copy(autoTranslate = it)) { remote.write(autoTranslate = it) } })
        }
        // Shown whether or not translation is on, because auto-naming does not depend on
        // translating.
        SwitchRow(t("Auto-name from summary", "按总结自动命名"), p.autoName, onChange = { setAccount(scope, prefs, p.copy(autoName = it)) { remote.write(autoName = it) } })
    }
    Spacer(Modifier.height(16.dp))
}

// language picker for the translation target — the captions menu language list
@Composable
fun TranslationLanguagePage(settings: TranslationSettings) {
    // With no saved pick the app language counts as current. If that code is not in the list, no
    // row is selected.
    val current = translationTarget(settings.app.captionLanguage.collectAsState().value)
    for ((code, name) in CAPTION_MENU_LANGUAGES) {
        TranslationRadioRow(name, current == code) { settings.app.setCaptionLanguage(code) }
    }
    Spacer(Modifier.height(16.dp))
}

// selectable so accessibility services announce "selected"
@Composable
private fun TranslationRadioRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(12.dp))
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The click is left to the row's selectable, so the whole row is one touch target with one
        // announcement.
        RadioButton(selected = selected, onClick = null)
        Text(label, Modifier.padding(start = 12.dp), color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
    }
}
