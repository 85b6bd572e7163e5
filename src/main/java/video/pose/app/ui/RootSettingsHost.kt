/*
 * Builds the Settings screen from app state and callbacks into the graph, and manages the life of
 * the backup model that serves the backup page. Backup jobs run in a supervised main-thread scope
 * that is remembered once. Three teardown paths (leaving the SETTINGS screen, the lifecycle owner
 * reaching ON_STOP, the host leaving composition) each stop the model and cancel that scope's
 * children, while the scope itself stays usable. Navigation away from Settings happens by writing
 * the shared screen, tab, start-page and support-origin states that the caller reads.
 * accountSettings wires graph.account into AccountSettings and falls back to that class's defaults
 * for phone callbacks that are missing.
 */
package video.pose.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.account.AccountState
import video.pose.app.account.PhoneReset
import video.pose.app.album.Clip
import video.pose.app.album.archive.ArchiveReader
import video.pose.app.backup.BackupEngine
import video.pose.app.backup.BackupImportSourcePort
import video.pose.app.backup.BackupSettingsModel
import video.pose.app.backup.BackupShareProvider
import video.pose.app.backup.BackupUriSource
import video.pose.app.camera.AppSettings
import video.pose.app.camera.RecordKeyChoice
import video.pose.app.chat.ChatGraph
import video.pose.app.chat.TalkKeyChoice
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.target.TargetSettings
import video.pose.app.ui.account.rememberGoogleLinkActions
import video.pose.app.ui.album.hiddenClips
import video.pose.app.ui.home.HomeState
import video.pose.app.ui.home.HomeTab
import video.pose.app.ui.home.phoneLabel
import video.pose.app.ui.people.CameraAccess
import video.pose.app.ui.settings.AboutSettings
import video.pose.app.ui.settings.AccountSettings
import video.pose.app.ui.settings.BackupPageSettings
import video.pose.app.ui.settings.ControlSettings
import video.pose.app.ui.settings.PhoneSettings
import video.pose.app.ui.settings.RecordingSettings
import video.pose.app.ui.settings.RecycleBinSettings
import video.pose.app.ui.settings.ReviewSettings
import video.pose.app.ui.settings.SettingsPage
import video.pose.app.ui.settings.SettingsSheet
import video.pose.app.ui.settings.StorageSettings
import video.pose.app.ui.settings.TalkSettings
import video.pose.app.ui.settings.rememberTranslationSettings
import video.pose.app.ui.talk.TalkModel

/** Settings host, including the backup model it owns. Leaving Settings, the lifecycle owner stopping,
 *  or the host leaving composition stops the model and cancels the jobs running in its scope. */
@Composable
internal fun RootSettingsHost(
    graph: AppGraph,
    /** Null while the app builds no backup engine: then there is no backup page. */
    backupEngine: BackupEngine?,
    entryState: State<AppGraph.EntryView>,
    scope: CoroutineScope,
    targetContext: Context,
    screenState: MutableState<Screen>,
    tabState: MutableState<HomeTab>,
    selfSheetRequestState: MutableState<Boolean>,
    settingsStartState: MutableState<SettingsPage>,
    supportFromState: MutableState<Screen>,
    exitBusyState: State<Boolean>,
    homeState: State<HomeState>,
    accountState: AccountState,
    permissions: PermissionState,
    notificationsEnabled: Boolean,
    enableNotifications: () -> Unit,
    setBackgroundCamera: (Boolean) -> Unit,
    keepScreenOn: Boolean,
    uploadWifiOrCharging: Boolean,
    riderMaxDurationSeconds: Int,
    riderCountdownSeconds: Int,
    cameraAccess: CameraAccess?,
    recordKey: RecordKeyChoice,
    talkKey: TalkKeyChoice,
    shutterRemote: Boolean,
    recordingVoiceState: State<Boolean>,
    recordingTonesState: State<Boolean>,
    recordingVibrationState: State<Boolean>,
    talkTones: Boolean,
    speechLanguage: String?,
    accountSpeechLanguage: String?,
    voices: Map<String, String>,
    feedbackSink: AndroidRecordingFeedback,
    targetMount: OriginalsMount?,
    savedTargets: List<TargetSettings.SavedTarget>,
    targetError: String?,
    clipList: List<Clip>,
    chatBinCount: Int,
    reviewGrid: Boolean,
    archivePort: ArchiveReader?,
    language: String?,
    appearance: AppTheme,
    talkVm: ChatGraph.TalkViewModel?,
    talkModel: TalkModel,
    resetPhone: (suspend () -> PhoneReset.Outcome)?,
    logoutPhone: (suspend () -> PhoneReset.Outcome)?,
    openLogin: (Screen) -> Unit,
    editTarget: () -> Unit,
    exitNowFn: (suspend (Boolean) -> Unit)?,
) {
    // Every exit from this host calls exitNowFn with false; without one there is no Exit row.
    suspend fun exitNow() {
        // When exitNowFn is null this does nothing, but the About page's exit callback still calls
        // it.
        exitNowFn?.invoke(false)
    }

    val backupEngineInstance = backupEngine
    // Separate scope for backup jobs, so they can be cancelled without touching the host scope.
    val backupScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    // Keyed on the engine instance, so a new engine builds a new model over the same backupScope;
    // this remember does not stop the old model, only the effects below do.
    val backupModel = remember(backupEngineInstance) {
        backupEngineInstance?.let {
            // The model gets the engine's state plus references to its export, prepare, commit,
            // discard and cancel, so all engine work is driven through the model and launched in
            // backupScope.
            BackupSettingsModel(
                backupScope,
                it.state,
                it::export,
                it::prepare,
                it::commit,
                it::discard,
                it::cancel,
            )
        }
    }
    // Leaving the Settings screen stops the backup model and cancels its jobs.
    LaunchedEffect(screenState.value, backupModel) {
        // The effect also runs on first composition, so composing the host on another screen stops
        // the model at once. For example, a switch from SETTINGS to HOME restarts the effect with
        // HOME and stops it. Entering SETTINGS restarts nothing here.
        if (screenState.value != Screen.SETTINGS) {
            backupModel?.stop()
            // cancelChildren ends the running jobs but leaves the SupervisorJob active, so later
            // launches in backupScope still work when Settings opens again.
            backupScope.coroutineContext[Job]?.cancelChildren()
        }
    }
    // The same happens when the lifecycle owner stops.
    val backupLifecycleOwner = LocalLifecycleOwner.current
    // Keyed on owner and model, so a new model or owner swaps the observer; onDispose removes the
    // old one before the new one is added.
    DisposableEffect(backupLifecycleOwner, backupModel) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) {
                    // This fires even while Settings is showing, and a later ON_START does not
                    // restart the model here.
                    backupModel?.stop()
                    backupScope.coroutineContext[Job]?.cancelChildren()
                }
            }
        backupLifecycleOwner.lifecycle.addObserver(observer)
        onDispose { backupLifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The Unit-keyed effect below reads this holder rather than capturing backupModel, so on
    // disposal it stops whichever model is current at that time, not the one from the first
    // composition.
    val currentBackupModel = rememberUpdatedState(backupModel)
    // With a Unit key, this disposes only when the host itself leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            currentBackupModel.value?.stop()
            backupScope.coroutineContext[Job]?.cancelChildren()
        }
    }
    // Callback waiting for the document picker's result; cleared once the picker returns.
    val backupPicked = remember { mutableStateOf<((BackupImportSourcePort) -> Unit)?>(null) }
    // Registered outside the SETTINGS branch, so the result callback stays registered even if the
    // screen changes while the picker is open.
    val backupPicker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            val pick = backupPicked.value
            // The callback is cleared before it is used, so each stored callback is consumed once;
            // a cancelled picker (null uri) drops it as well.
            backupPicked.value = null
            if (uri != null && pick != null) {
                // The picked uri is wrapped with the content resolver as an import source for the
                // stored callback.
                pick(BackupUriSource(targetContext.contentResolver, uri))
            }
        }
    // Sections are built only on the SETTINGS screen; on other screens only the effects and
    // launcher above stay active.
    if (screenState.value == Screen.SETTINGS) {
        val entryView = entryState.value
        // Remembered per homeState holder; it reads homeState.value on each call, so it sees the
        // latest phone list. An id with no matching phone falls back to PhoneNames.of(id).
        val phoneName: (String) -> String =
            remember(homeState) {
                { id ->
                    homeState.value.phones.firstOrNull { it.id == id }?.let { phoneLabel(it) } ?: PhoneNames.of(id)
                }
            }
        val account =
            accountSettings(
                graph,
                accountState,
                phoneName,
                { openLogin(Screen.SETTINGS) },
                resetPhone,
                logoutPhone,
            )
        val phone =
            PhoneSettings(
                permissions,
                notificationsEnabled,
                enableNotifications,
                homeState.value.background,
                setBackgroundCamera,
                { graph.setBackgroundCamera(true) },
                { graph.retryCameraSafety() },
                keepScreenOn,
                { graph.appSettings.setKeepScreenOn(it) },
                uploadWifiOrCharging,
                { graph.appSettings.setUploadWifiOrCharging(it) },
            )
        val recording =
            RecordingSettings(
                { graph.setRecordSound(it) },
                riderMaxDurationSeconds,
                { graph.appSettings.setRiderMaxDurationSeconds(it) },
                riderCountdownSeconds,
                { graph.appSettings.setRiderCountdownSeconds(it) },
                cameraAccess ?: CameraAccess(true, emptySet()),
                {
                    // Leaving SETTINGS here also triggers the backup stop in the LaunchedEffect
                    // above. The tab and sheet request then open the self sheet on the people tab.
                    screenState.value = Screen.HOME
                    tabState.value = HomeTab.PEOPLE
                    selfSheetRequestState.value = true
                },
            )
        val controls =
            ControlSettings(
                recordKey,
                graph.appSettings::setRecordKey,
                talkKey,
                {
                    graph.appSettings.setTalkKey(it)
                    // fence runs after the new talk key is stored, and it is skipped when
                    // graph.talkKeys is null.
                    graph.talkKeys?.fence()
                },
                shutterRemote = shutterRemote,
                onShutterRemote = graph.appSettings::setShutterRemote,
                recordingVoice = recordingVoiceState.value,
                onRecordingVoice = graph.appSettings::setRecordingVoice,
                speechLanguage = speechLanguage,
                resolvedSpeechLanguage = AppSettings.resolveSpeech(speechLanguage, accountSpeechLanguage, AppLanguage.lang),
                onSpeechLanguage = graph.appSettings::setSpeechLanguage,
                voices = voices,
                onVoice = graph.appSettings::setVoice,
                voiceOptions = { lang -> feedbackSink.voices(lang) },
                voiceEngineReady = { feedbackSink.engineReady },
                onPreviewVoice = { name, lang -> feedbackSink.preview(name, lang) },
                recordingTones = recordingTonesState.value,
                onRecordingTones = graph.appSettings::setRecordingTones,
                recordingVibration = recordingVibrationState.value,
                onRecordingVibration = graph.appSettings::setRecordingVibration,
                talkTones = talkTones,
                onTalkTones = graph.appSettings::setTalkTones,
                onTest = {
                    feedbackSink.play(
                        RecordingCue(s("Recording started.", "开始录制。"), RecordingCue.Kind.START),
                        recordingVoiceState.value,
                        recordingTonesState.value,
                        recordingVibrationState.value,
                    )
                },
            )
        // No target section exists without targetMount. The count passed is the number of selected
        // saved targets: three saved with two selected gives 2.
        val target =
            targetMount?.let {
                // Fully qualified because the imported TargetSettings names the class in
                // video.pose.app.target.
                video.pose.app.ui.settings.TargetSettings(
                    savedTargets.count { t -> t.selected },
                    targetError,
                    { editTarget() },
                )
            }
        // The badge count adds hidden clips and chat bin items: 4 hidden clips and 1 chat item
        // give 5.
        val recycleBin =
            RecycleBinSettings(clipList.hiddenClips().size + chatBinCount) {
                // Start page is reset to ROOT before leaving, so returning from the recycle bin
                // opens the Settings root.
                settingsStartState.value = SettingsPage.ROOT
                screenState.value = Screen.RECYCLE_BIN
            }
        val review = ReviewSettings(reviewGrid) { graph.appSettings.setReviewGrid(it) }
        // The auto-download value is collected from the settings flow only while this branch
        // composes.
        val storage =
            StorageSettings(
                graph.appSettings.autoDownload.collectAsStateWithLifecycle().value,
                graph::setAutoDownload,
                { graph.offlineCopies() },
                { graph.removeOfflineCopy(it) },
            )
        // A null callback removes the archive entry when there is no archivePort.
        val onOpenArchive: (() -> Unit)? =
            if (archivePort != null) {
                { screenState.value = Screen.ARCHIVE_BROWSER }
            } else {
                null
            }
        // A snapshot for the sheet; the About exit callback rereads exitBusyState when it is
        // clicked.
        val exitBusy = exitBusyState.value
        val backup =
            backupModel?.let { model ->
                BackupPageSettings(
                    model,
                    { onPicked ->
                        backupPicked.value = onPicked
                        // The callback is stored before launching, so the picker result can find
                        // it. The filter admits zip and generic binary files.
                        backupPicker.launch(arrayOf("application/zip", "application/octet-stream"))
                    },
                    { file ->
                        val uri = BackupShareProvider.uriFor("${targetContext.packageName}.backup", file)
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "application/zip"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // The read grant lets the app chosen in the share sheet open the
                            // content uri.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // The chooser title comes from t, which takes English and Chinese text.
                        targetContext.startActivity(
                            Intent.createChooser(send, t("Share backup", "分享备份")),
                        )
                    },
                )
            }
        val about =
            AboutSettings(
                { graph.recheckUploads() },
                {
                    // Setting ABOUT before navigating makes the return from the licenses screen
                    // land on the About page.
                    settingsStartState.value = SettingsPage.ABOUT
                    screenState.value = Screen.LICENSES
                },
                {
                    // Same as the licenses entry: the return from the developer screen reopens
                    // About.
                    settingsStartState.value = SettingsPage.ABOUT
                    screenState.value = Screen.DEVELOPER
                },
                {
                    // A click while an exit is in progress is ignored. The launch uses the host
                    // scope, not backupScope, so backup teardown does not cancel it.
                    if (!exitBusyState.value) {
                        scope.launch { exitNow() }
                    }
                    // Returns true whether or not an exit was started.
                    true
                },
                {
                    // Support records Settings as its origin, and the start page is reset to ROOT
                    // for the return trip.
                    settingsStartState.value = SettingsPage.ROOT
                    supportFromState.value = Screen.SETTINGS
                    screenState.value = Screen.SUPPORT
                },
            )
        val onLanguage: (String) -> Unit = graph.appSettings::setLanguage
        val onAppearance: (AppTheme) -> Unit = graph.appSettings::setAppTheme
        // Read on each composition, so pages set by the callbacks above take effect on the next
        // composition.
        val startPage = settingsStartState.value
        val translation = rememberTranslationSettings(graph)
        // The talk section exists only when talkVm and its actions are present. Each talkModel
        // value is paired with its setter on actions, while translate and denoise come from
        // appSettings flows.
        val talk =
            talkVm?.actions?.let { actions ->
                TalkSettings(
                    talkModel.listen,
                    actions::setListen,
                    talkModel.routePreference,
                    talkModel.routeDevice,
                    actions::setRoute,
                    talkModel.gain,
                    actions::setGain,
                    talkModel.readAloud,
                    actions::setReadAloud,
                    talkModel.muteWhileRecording,
                    actions::setMuteWhileRecording,
                    talkModel.notify,
                    actions::setNotify,
                    talkModel.mentionNotify,
                    actions::setMentionNotify,
                    talkModel.shareRead,
                    actions::setShareRead,
                    talkModel.notificationsBlocked,
                    actions::openNotificationSettings,
                    graph.appSettings.talkTranslate.collectAsStateWithLifecycle().value,
                    graph.appSettings::setTalkTranslate,
                    graph.appSettings.talkDenoise.collectAsStateWithLifecycle().value,
                    graph.appSettings::setTalkDenoise,
                )
            }
        // Arguments are positional and their order must match SettingsSheet's parameters. Closing
        // sets HOME, and the Exit callback is passed only when exitNowFn is non-null.
        SettingsSheet(
            entryView,
            account,
            phone,
            recording,
            controls,
            target,
            about,
            language,
            onLanguage,
            appearance,
            onAppearance,
            { screenState.value = Screen.HOME },
            startPage,
            talk,
            recycleBin,
            review,
            backup,
            translation,
            storage,
            onOpenArchive,
            exitNowFn?.let { { scope.launch { exitNow() } } },
            exitBusy,
        )
    }
}

/**
 * Binds account actions to graph.account methods and the graph's logoutFacts, with the Google link
 * actions remembered from the same account object.
 */
@Composable
private fun accountSettings(
    graph: AppGraph,
    state: AccountState,
    phoneName: (String) -> String,
    onLogIn: () -> Unit,
    onResetPhone: (suspend () -> PhoneReset.Outcome)?,
    onLogoutPhone: (suspend () -> PhoneReset.Outcome)?,
): AccountSettings {
    // Without a phone reset, the log-out and reset keep AccountSettings' own answers.
    val absent = AccountSettings()
    // The reset and log-out callbacks use the given ones when present and otherwise take those of
    // a default AccountSettings.
    return AccountSettings(
        state,
        phoneName,
        onLogIn,
        graph.account::setName,
        graph.account::setPassword,
        graph.account::removePassword,
        graph.account::setUsername,
        graph.account::removeUsername,
        graph::logoutFacts,
        onResetPhone ?: absent.onResetPhone,
        onLogoutPhone ?: absent.onLogoutPhone,
        graph.account::requestConfirmCode,
        graph.account::resetAccount,
        graph.account::closeAccount,
        graph.account::removeDevice,
        rememberGoogleLinkActions(graph.account),
        graph.account::requestAddEmailCode,
        graph.account::addEmail,
        graph.account::removeEmail,
    )
}
