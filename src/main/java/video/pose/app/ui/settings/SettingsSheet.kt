/*
 * Shows the app's settings as a modal bottom sheet that opens fully expanded, or as bare content,
 * with one category list and a set of sub-pages. SettingsSheet owns a saveable page state and
 * hands it to SettingsContent. SettingsContent draws a header with back, title and close controls,
 * then picks the body for the current page. RootPage sets that state when a row is tapped, and
 * Back moves it up one level through parentOf. Several pages and rows appear only when their
 * optional settings object, callback or calls parts are present. A page whose backing settings are
 * null resets itself to the root.
 */
package video.pose.app.ui.settings

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.RestoreFromTrash
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import video.pose.app.AppGraph
import video.pose.app.backup.BackupSettingsScreen
import video.pose.app.calls.CallsParts
import video.pose.app.chat.TalkKeyChoice
import video.pose.app.ui.AppTheme
import video.pose.app.ui.BarIcon
import video.pose.app.ui.GloveTargets
import video.pose.app.ui.rememberBatteryOptimisationIgnored
import video.pose.app.ui.t
import video.pose.app.ui.calls.LocalCallsParts
import video.pose.app.ui.support.SupportCopy
import video.pose.app.ui.theme.Pose

/*
 * The settings surface — a modal bottom sheet with rounded top corners
 * presenting category summary rows. Each row opens a sub-page.
 */
const val SettingsTitleTag = "settingsTitle"

/**
 * The page state is created with rememberSaveable keyed on start, so it survives configuration
 * changes, and a different start value replaces it with a fresh state opened at that page.
 */
@Composable
fun SettingsSheet(
    entry: AppGraph.EntryView,
    account: AccountSettings,
    phone: PhoneSettings,
    recording: RecordingSettings,
    controls: ControlSettings,
    targets: TargetSettings?,
    about: AboutSettings,
    language: String?,
    onLanguage: (String) -> Unit,
    appearance: AppTheme,
    onAppearance: (AppTheme) -> Unit,
    onDismiss: () -> Unit,
    /** Which category page to open at. */
    start: SettingsPage = SettingsPage.ROOT,
    talk: TalkSettings? = null,
    recycleBin: RecycleBinSettings? = null,
    review: ReviewSettings? = null,
    backup: BackupPageSettings? = null,
    translation: TranslationSettings? = null,
    storage: StorageSettings? = null,
    /** Passed to the Backup page. */
    onArchive: (() -> Unit)? = null,
    /** Root exit row action; null hides the row. */
    onExit: (() -> Unit)? = null,
    exitBusy: Boolean = false,
    /** Tracks the hidden title-tap gesture that reveals About & advanced. */
    advanced: AdvancedReveal = processAdvancedReveal,
) {
    // The sheet opens fully expanded (skipPartiallyExpanded).
    // The sub-page state lives in the sheet and is shared with the content.
    // Back/Up maps root→close, deeper→parent.
    val page = rememberSaveable(start) { mutableStateOf(start) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swipe-down, scrim taps and back at the root reach onDismiss through onDismissRequest, and
    // the sheet hides itself only when the caller stops composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(Pose.sheetRadius, Pose.sheetRadius, 0.dp, 0.dp),
        containerColor = Pose.background,
    ) {
        GloveTargets {
            // Because page is non-null here, start is passed but never used inside
            // SettingsContent, and the header arrow, system back and page callbacks all change
            // this one shared state.
            SettingsContent(
                entry = entry, account = account, phone = phone, recording = recording,
                controls = controls, targets = targets, about = about,
                language = language, onLanguage = onLanguage,
                appearance = appearance, onAppearance = onAppearance,
                onDismiss = onDismiss, start = start,
                page = page, talk = talk, recycleBin = recycleBin, review = review,
                backup = backup, translation = translation, storage = storage,
                advanced = advanced,
                onArchive = onArchive, onExit = onExit, exitBusy = exitBusy,
            )
        }
    }
}

/** Back/Up within the sheet: a sub-page returns to its parent;
 *  the root closes the sheet. */
private fun MutableState<SettingsPage>.sheetUp(onDismiss: () -> Unit) {
    if (value != SettingsPage.ROOT) value = parentOf(value) else onDismiss()
}

/**
 * The settings page content: the root category list or a sub-page, under
 * a header with back and close buttons. [page] drives in-sheet navigation;
 * when null the page is held in local state opened at [start].
 */
@Composable
fun SettingsContent(
    entry: AppGraph.EntryView,
    account: AccountSettings,
    phone: PhoneSettings,
    recording: RecordingSettings,
    controls: ControlSettings,
    targets: TargetSettings?,
    about: AboutSettings,
    language: String?,
    onLanguage: (String) -> Unit,
    appearance: AppTheme,
    onAppearance: (AppTheme) -> Unit,
    onDismiss: () -> Unit,
    /** The category to open at. */
    start: SettingsPage,
    /** The sheet’s shared page state; null falls back to a local one
     *  seeded at [start]. */
    page: MutableState<SettingsPage>? = null,
    talk: TalkSettings? = null,
    recycleBin: RecycleBinSettings? = null,
    review: ReviewSettings? = null,
    backup: BackupPageSettings? = null,
    translation: TranslationSettings? = null,
    storage: StorageSettings? = null,
    advanced: AdvancedReveal = processAdvancedReveal,
    /** Passed to the Backup page. */
    onArchive: (() -> Unit)? = null,
    onExit: (() -> Unit)? = null,
    exitBusy: Boolean = false,
) {
    // With a shared page given, that state is used as is; otherwise a local saveable state opened
    // at start takes its place, keyed on start the same way as in the sheet.
    val current = page ?: rememberSaveable(start) { mutableStateOf(start) }
    // Back from a sub-page climbs to its parent instead of closing the sheet.
    val onBack = remember(current, onDismiss) { { current.contentUp(onDismiss) } }
    // The handler is enabled only off the root, so at the root system back is left to whatever
    // handles it outside this content, which for the sheet is its own dismiss request.
    BackHandler(enabled = current.value != SettingsPage.ROOT, onBack = onBack)
    // Keying on the page rebuilds the whole column on every page change, so scroll state, the
    // fallback effects below and any state a page remembers start fresh for each page.
    key(current.value) {
        // The Backup page fills the height and scrolls on its own; every
        // other page scrolls the whole column.
        val backupPane = current.value == SettingsPage.BACKUP
        // Weight only has a bounded height to share when the column is not scrolled, so the Backup
        // page gets fillMaxSize instead of verticalScroll.
        Column(
            modifier = Modifier.fillMaxWidth()
                .then(
                    if (backupPane) Modifier.fillMaxSize()
                    else Modifier.verticalScroll(rememberScrollState()),
                )
                // The Backup page takes no horizontal gutter here; the other
                // pages take the sheet gutter.
                .padding(horizontal = if (backupPane) 0.dp else Pose.gutter)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The row adds its own gutter only on Backup, where the column has none, so the header
            // is inset by one gutter on every page: either from the column or from the row, never
            // both.
            Row(
                modifier = Modifier.fillMaxWidth().padding(
                    start = if (backupPane) Pose.gutter else 0.dp, top = 12.dp, end = if (backupPane) Pose.gutter else 0.dp, bottom = 4.dp,
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Off the root the header shows a back arrow and the page title; at the root it
                // shows only the plain title, which carries the hidden gesture.
                if (current.value != SettingsPage.ROOT) {
                    BarIcon(
                        icon = Icons.Rounded.ArrowBack,
                        label = t("Back", "返回"),
                        onClick = { current.contentUp(onDismiss) },
                        tint = Pose.textSecondary,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Weight 1 lets the title take the free width, which pushes the close button
                    // to the far end, and long titles wrap to two lines before being ellipsised.
                    Text(
                        text = pageTitle(current.value),
                        style = MaterialTheme.typography.headlineSmall,
                        color = Pose.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    Text(
                        text = t("Settings", "设置"),
                        style = MaterialTheme.typography.headlineSmall,
                        color = Pose.textPrimary,
                        modifier = Modifier.weight(1f).testTag(SettingsTitleTag)
                            // Tapping the root title feeds the hidden About &
                            // advanced reveal.
                            .pointerInput(advanced) {
                                // Each tap reports the monotonic uptime clock, not wall-clock
                                // time, and the pointerInput key restarts gesture detection if a
                                // different reveal object is passed.
                                detectTapGestures { advanced.titleTapped(SystemClock.uptimeMillis()) }
                            }
                            .semantics { heading() },
                    )
                }
                // Close dismisses the whole sheet from any depth, unlike the back arrow, which
                // climbs one level.
                BarIcon(
                    icon = Icons.Rounded.Close,
                    label = t("Close settings", "关闭设置"),
                    onClick = onDismiss,
                    tint = Pose.textSecondary,
                )
            }

            // Pages navigate by writing the target straight into the state, with no history stack,
            // so Back from any page depends only on parentOf.
            when (current.value) {
                // onOpen sets the page directly; a few rows ignore it and either call their own
                // callback or open a dialog.
                SettingsPage.ROOT -> RootPage(
                    entry = entry, account = account, phone = phone,
                    recording = recording, talk = talk,
                    controls = controls, targets = targets, about = about,
                    language = language, appearance = appearance,
                    onOpen = { current.value = it }, onLanguage = onLanguage,
                    onAppearance = onAppearance,
                    review = review, backup = backup, translation = translation,
                    storage = storage, recycleBin = recycleBin, advanced = advanced,
                    onExit = onExit, exitBusy = exitBusy,
                )
                SettingsPage.ACCOUNT -> AccountPage(entry = entry, account = account)
                SettingsPage.PHONE -> PhonePage(phone = phone)
                SettingsPage.RECORDING -> RecordingPage(entry = entry, recording = recording)
                // The Backup page takes the remaining height of the column.
                SettingsPage.BACKUP -> if (backup != null) {
                    // The weight modifier here is what fills the height freed by the fillMaxSize
                    // choice above.
                    BackupSettingsScreen(
                        backup.model, backup.onPickImport, backup.onShare,
                        onArchive = onArchive,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                } else {
                    // Without its backing settings the page falls back to the root.
                    LaunchedEffect(Unit) { current.value = SettingsPage.ROOT }
                }
                SettingsPage.TALK -> if (talk != null) {
                    // TalkPage receives a setter for the shared state, so it can move the sheet to
                    // another page itself.
                    TalkPage(talk, { current.value = it })
                } else {
                    LaunchedEffect(Unit) { current.value = SettingsPage.ROOT }
                }
                SettingsPage.TRANSLATION -> if (translation != null) {
                    TranslationPage(translation, { current.value = it })
                } else {
                    LaunchedEffect(Unit) { current.value = SettingsPage.ROOT }
                }
                SettingsPage.TRANSLATION_LANGUAGE -> if (translation != null) {
                    // This page also requires translation; if it is missing, Back would lead to
                    // TRANSLATION, which would then fall back to the root as well.
                    TranslationLanguagePage(translation)
                } else {
                    LaunchedEffect(Unit) { current.value = SettingsPage.ROOT }
                }
                // ControlsPage can open deeper pages, such as the speech-language page, by writing
                // into the shared state.
                SettingsPage.CONTROLS -> ControlsPage(controls, { current.value = it })
                // Choosing a language goes straight to the root, the same place parentOf returns
                // LANGUAGE to.
                SettingsPage.LANGUAGE -> LanguagePage(
                    language, onLanguage,
                    // Returns to the settings list.
                    { current.value = SettingsPage.ROOT },
                )
                // Finishing here returns to CONTROLS, which matches its parent in parentOf.
                SettingsPage.SPEECH_LANGUAGE -> SpeechLanguagePage(controls, { current.value = SettingsPage.CONTROLS })
                SettingsPage.ABOUT -> AboutPage(entry = entry, about = about, targets = targets)
                // The listen flag is false when there are no talk settings, so the Calls page
                // still opens without them.
                SettingsPage.CALLS -> CallsPage(talk != null && talk.listen)
                // Like Backup, Talk and Translation, this page sends the state back to the root
                // from an effect when its settings are null. The effect runs after the first
                // composition, so the page is briefly empty before the root list appears.
                SettingsPage.STORAGE -> if (storage != null) {
                    StoragePage(storage)
                } else {
                    LaunchedEffect(Unit) { current.value = SettingsPage.ROOT }
                }
            }
        }
    }
}

/** Back/Up within a sheet’s content: a sub-page returns to its parent;
 *  the root closes the sheet. */
private fun MutableState<SettingsPage>.contentUp(onDismiss: () -> Unit) {
    // For example, from TRANSLATION_LANGUAGE one call moves to TRANSLATION, a second moves to
    // ROOT, and a third calls onDismiss without changing the state.
    if (value != SettingsPage.ROOT) value = parentOf(value) else onDismiss()
}

/**
 * Where a sub-page returns to — **one level up**, so Back/Up climbs
 * one level at a time (speech language → controls → root) instead of
 * jumping two (→ root). All top-level pages sit under [SettingsPage.ROOT].
 */
fun parentOf(page: SettingsPage): SettingsPage = when (page) {
    // Two pages sit one level deep; every other page, ROOT included, falls to the else branch and
    // maps to the root.
    SettingsPage.TRANSLATION_LANGUAGE -> SettingsPage.TRANSLATION
    SettingsPage.SPEECH_LANGUAGE -> SettingsPage.CONTROLS
    else -> SettingsPage.ROOT
}

/**
 * This when is an expression on the enum with no else, so a new page constant must get a title
 * here before the file compiles.
 */
private fun pageTitle(page: SettingsPage): String = when (page) {
    SettingsPage.ROOT -> t("Settings", "设置")
    SettingsPage.ACCOUNT -> t("Account", "帐号")
    SettingsPage.PHONE -> t("This phone", "本机")
    SettingsPage.RECORDING -> t("Recording", "录制")
    SettingsPage.BACKUP -> t("Backup & import", "备份与导入")
    SettingsPage.TALK -> t("Chat", "聊天")
    SettingsPage.TRANSLATION -> t("Captions & translation", "字幕与翻译")
    SettingsPage.TRANSLATION_LANGUAGE -> t("Translation language", "翻译语言")
    SettingsPage.CONTROLS -> t("Controls & prompts", "按键与提示")
    SettingsPage.LANGUAGE -> t("Language", "语言")
    SettingsPage.SPEECH_LANGUAGE -> t("Speech language", "语音语言")
    SettingsPage.ABOUT -> t("About & advanced", "关于与高级")
    SettingsPage.CALLS -> t("Calls", "通话")
    SettingsPage.STORAGE -> t("Storage & offline", "存储与离线")
}

/** The root: category summary rows. */
@Composable
private fun RootPage(
    entry: AppGraph.EntryView,
    account: AccountSettings,
    phone: PhoneSettings,
    recording: RecordingSettings,
    talk: TalkSettings?,
    controls: ControlSettings,
    targets: TargetSettings?,
    about: AboutSettings,
    language: String?,
    appearance: AppTheme,
    onOpen: (SettingsPage) -> Unit,
    onLanguage: (String) -> Unit,
    onAppearance: (AppTheme) -> Unit,
    recycleBin: RecycleBinSettings?,
    review: ReviewSettings?,
    backup: BackupPageSettings?,
    translation: TranslationSettings?,
    storage: StorageSettings?,
    advanced: AdvancedReveal,
    onExit: (() -> Unit)? = null,
    exitBusy: Boolean = false,
) {
    // Battery-optimisation status for the phone summary.
    val battery = rememberBatteryOptimisationIgnored()
    // The media layout picker opens as a dialog from its row below.
    var layoutOpen by remember { mutableStateOf(false) }
    // Each row shows a summary under its category title.
    CategoryRow(
        Icons.Rounded.AccountCircle,
        t("Account", "帐号"),
        accountSummary(account.state),
        onClick = { onOpen(SettingsPage.ACCOUNT) },
    )
    // App appearance picker.
    AppearanceSection(appearance, onAppearance)
    // The first argument is true when any missing permission is a required one, so optional
    // missing permissions alone do not set it.
    CategoryRow(
        Icons.Rounded.PhoneAndroid,
        t("This phone", "本机"),
        phoneSummary(
            phone.permissions.missing.any { it.required },
            phone.notificationsEnabled,
            battery,
            phone.background,
        ),
        onClick = { onOpen(SettingsPage.PHONE) },
    )
    // The last argument is null whenever the entry has no camera or the camera has no sound part.
    CategoryRow(
        Icons.Rounded.Videocam,
        t("Recording", "录制"),
        recordingSummary(
            entry.soundUnsaved, recording.maxDurationSeconds,
            recording.countdownSeconds, entry.camera?.sound?.asked,
        ),
        onClick = { onOpen(SettingsPage.RECORDING) },
    )
    // The talk-key flag is true only when the volume-down key is chosen and the device supports
    // key talk; either one alone gives false.
    CategoryRow(
        Icons.Rounded.VolumeUp,
        t("Controls & prompts", "按键与提示"),
        controlsSummary(
            controls.recordKey,
            controls.talkKey == TalkKeyChoice.VOLUME_DOWN && controls.keyTalkSupported,
            controls.shutterRemote,
            controls.recordingVoice,
            controls.recordingTones,
            controls.recordingVibration,
            controls.talkTones,
        ),
        onClick = { onOpen(SettingsPage.CONTROLS) },
    )
    // The Chat row appears only when talk settings are given, matching the TALK page, which
    // otherwise falls back to the root.
    if (talk != null) {
        CategoryRow(
            Icons.Rounded.RecordVoiceOver,
            t("Chat", "聊天"),
            talkSummary(talk.listen, talk.routeDevice, talk.routePreference),
            onClick = { onOpen(SettingsPage.TALK) },
        )
    }
    // The calls row appears only when calls parts are provided.
    LocalCallsParts.current?.let { seam ->
        CallsRow(seam, onClick = { onOpen(SettingsPage.CALLS) })
    }
    // This row calls the recycle bin's own onOpen rather than changing the sheet page, so opening
    // the bin is left to the caller.
    recycleBin?.let { bin ->
        CategoryRow(
            Icons.Rounded.RestoreFromTrash,
            t("Recycle bin", "回收站"),
            binSummary(bin.count),
            onClick = bin.onOpen,
        )
    }
    // The Storage row shows only with storage settings, so the STORAGE page is normally reached
    // only when it can render.
    storage?.let { st ->
        CategoryRow(
            Icons.Rounded.SaveAlt,
            t("Storage & offline", "存储与离线"),
            storageSummary(st.policy),
            onClick = { onOpen(SettingsPage.STORAGE) },
        )
    }
    backup?.let {
        // The Backup summary is fixed text and does not reflect any backup state.
        CategoryRow(
            Icons.Rounded.Backup,
            t("Backup & import", "备份与导入"),
            Summary(t("Export · Import", "导出 · 导入")),
            onClick = { onOpen(SettingsPage.BACKUP) },
        )
    }
    // The app-language picker.
    CategoryRow(
        Icons.Rounded.Language,
        t("Language", "语言"),
        languageSummary(language),
        onClick = { onOpen(SettingsPage.LANGUAGE) },
    )
    // Captions & translation with its summary.
    translation?.let {
        // Unlike the other summaries, this one comes from a remembered composable helper, so it
        // has to be called during composition here.
        CategoryRow(
            Icons.Rounded.Translate,
            t("Captions & translation", "字幕与翻译"),
            rememberTranslationSummary(it),
            onClick = { onOpen(SettingsPage.TRANSLATION) },
        )
    }
    // Media layout opens a dialog rather than a sub-page.
    review?.let {
        // Tapping this row only sets the local flag; the dialog itself is drawn at the end of this
        // page.
        CategoryRow(
            Icons.Rounded.GridView,
            t("Media layout", "媒体布局"),
            reviewLayoutSummary(it.grid),
            onClick = { layoutOpen = true },
        )
    }
    // About & advanced appears only once revealed by the hidden title gesture.
    if (advanced.revealed) {
        // Without the reveal, ABOUT can still be shown when the sheet is opened with start set to
        // it, since no check guards the page itself.
        CategoryRow(
            Icons.Rounded.Info,
            t("About & advanced", "关于与高级"),
            aboutSummary(entry),
            onClick = { onOpen(SettingsPage.ABOUT) },
        )
    }
    // Reading the callback once into a local lets the null check and the click handler use the
    // same value.
    val supportAction = about.onSupport
    if (supportAction != null) {
        CategoryRow(
            Icons.AutoMirrored.Rounded.HelpOutline,
            SupportCopy.title(),
            Summary(SupportCopy.sub()),
            onClick = supportAction,
        )
    }
    // While exitBusy is true the row is disabled and its summary shows the closing text, so
    // repeated taps do not reach the exit callback.
    onExit?.let { exit ->
        CategoryRow(
            Icons.Rounded.PowerSettingsNew,
            t("Exit app", "退出程序"),
            Summary(
                if (exitBusy) {
                    t("Closing…", "正在退出…")
                } else {
                    t("Close Pose Video completely", "完全关闭 Pose Video")
                },
            ),
            onClick = { exit() },
            enabled = !exitBusy,
        )
    }
    // The version line is a fixed literal in the source, not read from the installed package at
    // run time.
    Text(
        text = "pose.video 0.58.81 (217)",
        style = MaterialTheme.typography.bodySmall,
        color = Pose.textTertiary,
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        textAlign = TextAlign.Center,
    )
    // Bottom space below the version line, so the list does not end flush with the navigation-bar
    // padding.
    Spacer(Modifier.height(16.dp))

    // The media layout dialog, while open.
    review?.takeIf { layoutOpen }?.let {
        // The dialog shows only while review is present and the flag is set. The flag lives in
        // plain remember, not rememberSaveable, so a configuration change closes the dialog, and
        // dismissing it clears the flag.
        ReviewLayoutDialog(it.grid, it.onGrid, onDismiss = { layoutOpen = false })
    }
}

/** The Calls row, summarising the global notification mode. */
@Composable
private fun CallsRow(
    parts: CallsParts,
    onClick: () -> Unit,
) {
    // collectAsState without an initial value reads a StateFlow, so the row recomposes whenever
    // the stored call preferences change.
    val prefs by parts.prefs.prefs.collectAsState()
    // The mode is matched as a string: "silent" and "off" get their own labels, and any other
    // value, including null preferences or a null global entry, is shown as Ring.
    CategoryRow(
        Icons.Rounded.Call,
        t("Calls", "通话"),
        Summary(
            when (prefs?.global?.mode) {
                "silent" -> t("Silent notification", "静音通知")
                "off" -> t("Off", "关闭")
                else -> t("Ring", "响铃")
            },
        ),
        onClick = onClick,
    )
}
