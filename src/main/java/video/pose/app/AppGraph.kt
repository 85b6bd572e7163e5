package video.pose.app

import java.net.HttpURLConnection
import java.net.URL
import video.pose.app.media.HttpReplayManifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import video.pose.app.interval.RoomCameraJournal
import video.pose.app.media.SegmentSettler
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.account.AccountSession
import video.pose.app.account.PhoneReset
import video.pose.app.account.loggedIn
import video.pose.app.account.refreshOnceEnrolled
import video.pose.app.exit.AppExit
import video.pose.app.exit.ExitResult
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.onStart
import video.pose.app.camera.ForegroundPromotionRegistry
import video.pose.app.album.HttpSavedComparisons
import video.pose.app.album.RoomSavedComparisonTransactions
import video.pose.app.album.RoomSavedComparisons
import video.pose.app.album.SavedComparisonIdentity
import video.pose.app.album.SavedComparisons
import video.pose.app.album.SavedComparisonsSync
import android.util.Log
import video.pose.app.media.VoiceoverLifetime
import video.pose.app.media.PcmInput
import video.pose.app.media.PipePcmInput
import video.pose.app.media.VoiceoverAacEncoder
import video.pose.app.media.VoiceoverSession
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.account.AccountState
import video.pose.app.account.HttpAccountClient
import video.pose.app.album.AlbumAuthority
import video.pose.app.album.AlbumCopyEngine
import video.pose.app.album.AlbumCopyFiles
import video.pose.app.album.CopyKey
import video.pose.app.album.ClipTrimExporter
import video.pose.app.album.ExportFrames
import video.pose.app.album.OwnLocalAlbumExport
import video.pose.app.album.AlbumCopyRow
import video.pose.app.album.AlbumCopyState
import video.pose.app.album.demos.DemoAuthority
import video.pose.app.album.demos.DemoFromRun
import video.pose.app.album.demos.DemoUploadsEngine
import video.pose.app.album.demos.HttpDemos
import video.pose.app.album.AndroidAlbumThumbnailer
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.album.demos.DemoCopies
import video.pose.app.album.demos.DemoManifestFetcher
import video.pose.app.album.demos.DemoThumbnails
import video.pose.app.album.demos.HttpDemoManifest
import video.pose.app.album.demos.LibraryDemoEdits
import video.pose.app.album.demos.OriginalDemoAssetReaders
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.withIndex
import video.pose.core.interval.AuthenticatedDelivery
import video.pose.core.interval.CommandDisposition
import video.pose.app.album.AutoDownload
import video.pose.app.album.RecordFolders
import video.pose.app.album.ClipTrims
import video.pose.app.album.EmptyClipTrims
import video.pose.app.album.HttpAlbumRunList
import video.pose.app.album.RunPosterMaker
import video.pose.app.album.HttpRunVoiceovers
import video.pose.app.album.PhoneIdentity
import video.pose.app.album.RoomAlbumLocalPlans
import video.pose.app.album.RoomAlbumPairing
import video.pose.app.album.RoomClipReviews
import video.pose.app.album.RoomClipTrims
import video.pose.app.album.RoomCueCards
import video.pose.app.album.RoomRiderAlbumStore
import video.pose.app.album.RoomRunMarks
import video.pose.app.album.HttpRunMarks
import video.pose.app.album.RunMarkStorage
import video.pose.app.album.RunMarksSync
import video.pose.app.album.AnnotationReplay
import video.pose.app.album.ClipMetadataSync
import video.pose.app.album.HttpClipMetadata
import video.pose.app.album.RoomRunVoiceovers
import video.pose.app.album.RunVoiceoversSync
import video.pose.app.album.VoiceoverFiles
import video.pose.app.album.VoiceoverFinalizer
import video.pose.app.album.WatchPresence
import video.pose.app.album.HttpWatch
import video.pose.app.album.WatchRoom
import video.pose.app.album.watchLifetimeOf
import video.pose.app.album.archive.ArchiveReader
import video.pose.app.album.archive.ArchiveTalkPlayer
import video.pose.app.chat.files.ChatFileController
import video.pose.app.control.ControlSync
import video.pose.app.album.imports.ImportEngine
import video.pose.app.album.recording.AndroidRecordingOutputProducer
import video.pose.app.album.recording.HttpRecordingSafeOutputs
import video.pose.app.album.recording.RecordingSafeOutputEngine
import video.pose.app.album.recording.RoomRecordingSafeOutputSource
import video.pose.app.album.imports.ImportPipeline
import video.pose.app.album.imports.AndroidImportDevice
import video.pose.app.album.imports.HttpImports
import video.pose.app.album.imports.KickOnPower
import video.pose.app.album.AlbumAliases
import video.pose.app.album.HttpAlbumLifecycle
import video.pose.app.album.OfflineAlbumClips
import video.pose.app.album.ReloadCollector
import video.pose.app.album.HttpSyncSummary
import video.pose.app.album.RoomReconcileLocal
import video.pose.app.album.SyncReconciler
import video.pose.app.album.ReviewChannels
import video.pose.app.album.SelectionWatch
import video.pose.app.album.PeersCollector
import video.pose.app.album.cameraPictureAngles
import video.pose.app.album.collectWhileOpen
import video.pose.app.album.annotation.AnnotationAttachmentDomain
import video.pose.app.album.annotation.HttpAnnotationAudio
import video.pose.app.album.annotation.AnnotationVoice
import video.pose.app.album.annotation.TalkAnnotationAudioPlayer
import video.pose.app.album.annotation.TalkAnnotationAudioRecorder
import video.pose.app.album.SharedVideoOperations
import video.pose.app.album.SnapshotCollector
import video.pose.app.album.collectChangeNotifications
import video.pose.app.album.collectFixed
import video.pose.app.album.collectPublishedJobs
import video.pose.app.album.collectSharedHidden
import video.pose.app.album.review.ReviewChannelScope
import video.pose.app.album.ClipTargetScanner
import video.pose.app.album.Copy
import video.pose.app.album.ScanPostponed
import video.pose.app.target.TargetVideoScanner
import android.os.PowerManager
import video.pose.app.chat.ChatEnvelope
import video.pose.app.target.TargetSettings
import video.pose.app.ui.PhoneTitles
import video.pose.app.ui.talk.runPlayableHere
import video.pose.app.ui.talk.runTitleHere
import video.pose.app.album.AlbumShareProvider
import video.pose.app.album.OwnLocalAlbumNamespace
import video.pose.app.album.OwnLocalAlbumSource
import video.pose.app.album.ReviewCacheFiles
import video.pose.app.album.review.HttpReview
import video.pose.app.album.review.ReviewCacheAuthority
import video.pose.app.album.review.ReviewCacheMediaPort
import video.pose.app.album.review.ReviewPlaybackHost
import video.pose.app.album.review.ReviewCreationHttp
import video.pose.app.album.review.ReviewCreationProvenance
import video.pose.app.album.review.ReviewPrincipal
import video.pose.app.album.review.ReviewReadInvalidation
import video.pose.app.service.ImportService
import video.pose.core.crypto.Crypto
import video.pose.core.interval.SessionIds
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.combine
import video.pose.app.ui.album.importVideos
import kotlinx.coroutines.delay
import video.pose.app.ui.album.RiderAlbumModel
import kotlinx.coroutines.flow.first
import video.pose.app.album.library.HttpLibrary
import video.pose.app.album.library.LibrarySync
import video.pose.app.album.threads.HttpVideoThreads
import video.pose.app.album.threads.RoomVideoComments
import video.pose.app.album.threads.ThreadScope
import video.pose.app.album.threads.ThreadCapability
import video.pose.app.album.threads.VideoThreadTarget
import video.pose.app.backup.BackupArchiveReader
import video.pose.app.backup.BackupArchiveStore
import video.pose.app.backup.BackupFiles
import video.pose.app.calls.AndroidCallProcess
import video.pose.app.calls.CapturePoseFacts
import video.pose.app.calls.CallsParts
import video.pose.app.calls.CaptionMode
import video.pose.app.calls.DefaultCallHost
import video.pose.app.calls.MediaArbiter
import video.pose.app.camera.AppSettings
import video.pose.app.camera.ArmedDefault
import video.pose.app.camera.BackgroundAvailability
import video.pose.app.camera.CameraComposition
import video.pose.app.camera.CaptureController
import video.pose.app.camera.PreflightTimings
import video.pose.app.camera.RecordKeyChoice
import video.pose.app.captions.DisplayPrefsSync
import video.pose.app.captions.HttpMediaPrefs
import video.pose.app.captions.VideoCaptionsSurface
import video.pose.app.chat.ChannelLinkAnswer
import video.pose.app.chat.ChatGraph
import video.pose.app.chat.ChatPullWorker
import video.pose.app.chat.ChatStore
import video.pose.app.chat.HttpChat
import video.pose.app.chat.PhoneLearningRemote
import video.pose.app.chat.HttpScheduleTemplates
import video.pose.app.chat.PhoneDirectory
import video.pose.app.chat.ScheduleAlarmReceiver
import video.pose.app.chat.ScheduleTemplateRepository
import video.pose.app.chat.TalkComparisonActions
import video.pose.app.chat.TalkKeys
import video.pose.app.chat.TalkNotifyReceiver
import video.pose.app.chat.TalkService
import video.pose.app.chat.files.ChatFileEnv
import video.pose.app.chat.files.ChatFileSaver
import video.pose.app.chat.files.ChatFileWork
import video.pose.app.chat.files.HttpBlobTransport
import video.pose.app.chat.files.HttpChatFileApi
import video.pose.app.chat.state.AccountChatState
import video.pose.app.chat.state.AccountIdentity
import video.pose.app.chat.state.AccountStateHttp
import video.pose.app.control.PassResult
import video.pose.app.control.ProductionControlBindings
import video.pose.app.control.RecordingPriority
import video.pose.app.control.RtmReadiness
import video.pose.app.interval.AndroidIntervalClock
import video.pose.app.interval.TrustedPeerDao
import video.pose.app.log.diagnosticTimeline
import video.pose.app.media.DirectorySync
import video.pose.app.media.OsDirectorySync
import video.pose.app.media.SharedMicrophone
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.media.originals.registerPeriodic as registerOriginalsPeriodic
import video.pose.app.pairing.ProductionPairingOwner
import video.pose.app.pairing.ProductionPairingSurface
import video.pose.app.rider.RiderControl
import video.pose.app.rider.ReplayFeed
import video.pose.app.rider.ChoosingReplayFeed
import video.pose.app.rider.CloudReplayFeed
import video.pose.app.album.OwnRecordingSource
import video.pose.app.album.nearby.RoomCameraMediaFacts
import video.pose.app.interval.JournalRowChecks
import video.pose.core.interval.IntervalExecution
import video.pose.core.media.CameraRunSelector
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.app.rider.ActivityPoller
import video.pose.app.rider.riderAlbumClips
import video.pose.app.rider.SelfRecordingTarget
import video.pose.app.control.CameraControlGraph
import video.pose.app.control.CameraAccessCache
import video.pose.app.control.CameraAccessStore
import video.pose.app.control.CameraRosterRefresher
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.collectLatest
import video.pose.app.service.ImportServiceHost
import video.pose.app.service.PoseService
import video.pose.app.service.OngoingNotice
import video.pose.app.service.ArmedWakeLock
import video.pose.app.service.UploadServiceHost
import video.pose.app.speech.HttpSpeechTranscripts
import video.pose.app.speech.SpeechPrincipal
import video.pose.app.speech.SpeechSurfaces
import video.pose.app.speech.SpeechRecognitionRequests
import video.pose.app.speech.HttpTalkTranslations
import video.pose.app.speech.TalkTranslationsController
import video.pose.app.speech.HttpVoiceoverTranslations
import video.pose.app.speech.VoiceoverTranslationsController
import video.pose.app.summary.DaySummariesSurface
import video.pose.app.summary.SummaryActionPorts
import video.pose.app.support.ActionPrincipal
import video.pose.app.support.AppClientActionHost
import video.pose.app.support.CapabilityStore
import video.pose.app.support.ClientActions
import video.pose.app.chat.MediaCodecOpusEncoder
import video.pose.app.chat.PendingJoinStore
import video.pose.app.chat.TalkEncoderFactory
import video.pose.app.chat.TalkOpusEncoders
import video.pose.app.chat.TalkProfile
import video.pose.app.support.HttpSupportChat
import video.pose.app.support.MountedDictationRecorder
import video.pose.app.support.TalkDictationRecorder
import video.pose.app.support.PrefsAckStore
import video.pose.app.support.SupportClient
import video.pose.app.support.SupportGraph
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.RecordingKeyAction
import video.pose.app.ui.RecordingKeyBinding
import video.pose.app.ui.media.HttpLinkImports
import video.pose.app.ui.media.HttpMediaSearch
import video.pose.app.ui.media.LinkImportStore
import video.pose.app.ui.media.MediaSearchRemote
import video.pose.app.ui.media.MediaTiming
import video.pose.app.ui.settings.translationTarget
import video.pose.app.ui.t
import video.pose.app.v2link.RoomV2PeerKeys
import video.pose.app.album.nearby.NearbyAlbumServer
import video.pose.app.album.nearby.NearbyAlbumSource
import video.pose.app.album.nearby.NearbyServeLocks
import video.pose.app.nearby.aware.WifiAwareLink
import video.pose.app.nearby.lan.LanLink
import video.pose.core.album.AlbumIdentityPort
import video.pose.core.album.RiderAlbumRepository
import video.pose.core.interval.DeliveryRoute
import android.bluetooth.BluetoothManager
import video.pose.core.log.EventLog
import video.pose.app.log.AndroidEventSink
import video.pose.app.chat.files.MediaDeviceZones
import video.pose.core.util.Clock
import video.pose.app.nearby.ble.AdvertFlags
import video.pose.app.nearby.ble.ProductionBleNative
import video.pose.app.nearby.ble.ProductionBleSessionOwner
import video.pose.core.interval.SensorPhase
import video.pose.app.service.RecordingAlert
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.SensorProbe
import video.pose.core.log.RingBufferSink
import video.pose.core.net.UplinkPriority
import video.pose.app.media.AndroidMediaStorageProbe
import video.pose.core.media.MediaStorageProbe
import video.pose.core.media.ReceiverCapabilities
import video.pose.app.media.AndroidReceiverFormatChecker
import video.pose.app.media.declare
import video.pose.core.media.StorageReserve
import video.pose.core.media.StorageReservePolicy
import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import video.pose.app.media.CapturePlans
import video.pose.app.media.RecordingRoom
import video.pose.app.media.StorageTypedAssetWriter
import video.pose.app.media.AndroidAssetFiles
import video.pose.app.control.CameraTrustPublisher
import video.pose.core.media.CoroutineMediaScheduler
import video.pose.core.interval.CommandIdFactory
import video.pose.core.util.Ids

/** A launch prefetch step still holds: the same mount and principal, and its start still in front. */
internal fun allowed(graph: AppGraph, mount: OriginalsMount, principal: String, token: Any, session: Long): Boolean =
    graph.mounted === mount && graph.chatActionPrincipal().accountId == principal &&
        synchronized(graph.foregroundLock) { token in graph.foregroundTokens }

/**
 * The composition root: built once per process by [PoseApp] (never in the calls process), it
 * creates the parts of the app and hands them on. Members are grouped by the part they join.
 */
class AppGraph(val app: Application) {
    // Process lifetime.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // The backend's origin and endpoints. The origin is a setting, so that runs and tests point the
    // app at the replacement server.
    val config by lazy { ProductionEntryConfig(System.getProperty("pose.origin") ?: "https://app.example") }

    // Diagnostics.
    val ring = RingBufferSink()

    // What the user chose: language, theme, guest mode, keys, background camera and the rest.
    val appSettings = AppSettings(app)

    // The entry status read by settings, the status screen, diagnostics and the service notice.
    val _view = MutableStateFlow(EntryView())
    val view: StateFlow<EntryView> = _view.asStateFlow()

    // The first credential seen marks the backend usable (RefreshAction).
    val credentialSeen = AtomicBoolean(false)

    // Camera start admission, observed for the status screen.
    val timings = PreflightTimings(SystemClock::elapsedRealtime)
    @Volatile var timedExecution: Long? = null
    @Volatile var lastStart: StartMembers? = null
    @Volatile var lastRefusal: String? = null

    // Foreground: the tokens of the started activities.
    val foregroundLock = Any()
    val foregroundTokens = mutableSetOf<Any>()
    private val _activityVisible = MutableStateFlow(false)
    val activityVisible: StateFlow<Boolean> = _activityVisible.asStateFlow()

    // The rider side of recording on the paired cameras, once this phone's control is up.
    internal val _rider = MutableStateFlow<RiderControl?>(null)
    val rider: StateFlow<RiderControl?> = _rider.asStateFlow()

    /** Talk, once the album mount it keeps its state in is open. */
    internal val _chat = MutableStateFlow<ChatGraph?>(null)
    val chat: StateFlow<ChatGraph?> = _chat.asStateFlow()
    // Whether Talk plays or is live now (a backup video is silenced while it does).
    val talkAudio: StateFlow<Boolean> by lazy { _chat.transformLatest(TalkAudioTransform()).stateIn(appScope, SharingStarted.Eagerly, false) }

    // Recording-critical work ahead of optional imports; the mount whose camera journal tells it of pending starts.
    val recordingPriority = RecordingPriority()
    internal val startPendingObserved = AtomicReference<OriginalsMount?>(null)
    // The capture owner whose live state the entry view follows, from the first foreground start on.
    internal val captureLiveObserved = AtomicReference<CaptureController?>(null)
    // The planner whose measurement revokes the import encoder lease while it warms up.
    internal val measurementObserved = AtomicReference<CapturePlans?>(null)

    // The recording key (volume up, or a shutter remote): the visible screen's binding, else the
    // rider's run in the background.
    val recordingKeys = RecordingKeyBinding(
        enabled = { appSettings.recordKey.value != RecordKeyChoice.OFF },
        open = RecordingKeysOpenForRecording(this),
        shutter = { appSettings.shutterRemote.value },
        doublePress = { appSettings.recordKey.value == RecordKeyChoice.VOLUME_UP_DOUBLE },
        intent = RecordingKeysIntent(this),
        generation = RecordingKeysGeneration(this),
        background = { action -> recordingKeyBackground(action) },
    )

    // Share-in.
    val importIntake = ImportIntake(app)

    // One microphone route shared by the camera, screen capture and calls.
    val sharedMicrophone: SharedMicrophone by lazy { SharedMicrophone(app) }

    // Backup archives; BackupShareProvider serves the same root.
    internal val backupFiles by lazy { BackupFiles(File(app.noBackupFilesDir, "backup")) }

    // People and phones shown on Home.
    val _albumPhoneIdentities = MutableStateFlow<Map<String, PhoneIdentity>>(emptyMap())
    val albumPhoneIdentities: StateFlow<Map<String, PhoneIdentity>> = _albumPhoneIdentities.asStateFlow()
    val phoneDirectory = PhoneDirectory(app.getSharedPreferences(PhoneDirectory.PREFS, Context.MODE_PRIVATE))

    // Nearby: the local delivery routes per peer, and whether any paired peer is an Android phone.
    val localPeerRoutes = MutableStateFlow<Map<String, Set<DeliveryRoute>>>(emptyMap())
    @Volatile var pairedAndroid = false

    /** The nearby album link (AppGraphNearbyParts.kt), built with control. */
    class NearbyParts internal constructor(
        val link: WifiAwareLink, val lan: LanLink, val source: NearbyAlbumSource, val server: NearbyAlbumServer,
        val locks: NearbyServeLocks, val riderLocks: NearbyServeLocks,
    )
    @Volatile private var nearby: NearbyParts? = null
    fun existingNearby(): NearbyParts? = nearby

    /**
     * A finished run's replay feeds: the server's manifest ([observed]) beside this phone's own recordings (a run it
     * owns) or the nearby camera's album (OriginalsAlbumSource), whichever ChoosingReplayFeed prefers.
     */
    fun playbackFeeds(observed: ReplayManifestSource): ReplayFeed.Factory? {
        val mount = mounted ?: return null
        val own = OwnRecordingSource({ mount.deviceId },
            execution = { key ->
                mount.db.cameraJournalDao().interval(mount.deviceId, key.sessionId, key.runId)?.let { row ->
                    runCatching { JournalRowChecks.json.decodeFromString(IntervalExecution.serializer(), row.payloadJson) }.getOrNull()
                }
            },
            selector = CameraRunSelector(RoomCameraMediaFacts(mount.db, mount.mediaRoot)),
            read = { asset -> File(mount.mediaRoot, asset.relativePath).takeIf { it.isFile }?.readBytes() },
            allowed = { true }, busy = { recordingHere() }, mediaHost = config.mediaHost, nowMs = SystemClock::elapsedRealtime)
        val album = OriginalsAlbumSource(mount, own, ::existingNearby)
        return ReplayFeed.Factory { run, scope, cloudOnly, _, denied, wake ->
            if (cloudOnly) null
            else ChoosingReplayFeed(CloudReplayFeed(run, observed), object : ReplayFeed {
                override val source = ReplayFeed.Source.NEARBY
                override val manifestRefreshMs = 250L
                override suspend fun page(after: String?): ReplayManifestResult = album.page(run, after)
                override suspend fun bytes(asset: ReplayAsset): ByteArray? = album.bytes(run, asset, wait = true)
                override fun close() = Unit
            }, scope, denied, wake)
        }
    }
    // Set while Wi-Fi Aware is blocked by the missing permission and the LAN can't carry instead.
    val nearbyBlocked = MutableStateFlow(false)
    fun nearbyTrace(line: String) = nearbyLog(line)
    /** The nearby permission may have changed: both links look again now instead of at their next tick. */
    fun nearbyPermissionChanged() {
        nearby?.let { it.link.poke("permission"); it.lan.poke("permission") }
    }

    /** What this phone can play, as a preview's open declares it to the camera. */
    suspend fun receiverDeclaration(): ReceiverCapabilities =
        AndroidReceiverFormatChecker().use { it.declare(Build.FINGERPRINT, BuildConfig.VERSION_CODE.toLong()).first }

    // Watch sessions that keep a voiceover from starting.
    val watchPresence = WatchPresence()

    // The one voiceover session (recording or playback) of the process; an exit waits until it has settled.
    val voiceoverLifetime by lazy {
        VoiceoverLifetime(VoiceoverAdmittedProvider(this), appScope, quarantine = { Log.w("VoiceoverLifetime", it) })
    }

    /** The call's microphone as PCM, for a voiceover recorded during a call; fails when no call holds the mic. */
    fun callMicTap(): PcmInput = PipePcmInput(checkNotNull(callHost.openMicTap()) { "no call mic" })

    /** A voiceover runs while the app is in front, its camera idle and no watch session present. */
    fun voiceoverCaptureAdmitted(): Boolean = activityVisible.value && !recordingHere() && !watchPresence.present

    // Quitting the app (exit/AppExit through AppGraphExitPorts).
    val exitLock = Any()
    var exitHoldings = ExitHoldings()
    @Volatile var exitActivity: Activity? = null

    /** Talk's seal for an exit, while talk is up. */
    fun exitTalkSeal(): ExitTalkSeal? = chat.value?.let(::ExitTalkSealAdapter)

    private val appExit by lazy { AppExit(AppGraphExitPorts(this)) }

    /** Quits the app (About > Quit); an admitted exit keeps its leases until the process ends. */
    suspend fun exit(stopConfirmed: Boolean): ExitResult = appExit.run(stopConfirmed).also {
        if (it == ExitResult.Admitted) synchronized(exitLock) { exitHoldings.admitted = true }
    }

    /** Whether an exit holds its leases now. */
    fun exitInFlight(): Boolean = synchronized(exitLock) {
        exitHoldings.let { it.admitted || it.cameraToken != null || it.riderToken != null || it.talkSealToken != null }
    }

    /** Whether this phone's camera is recording, starting or not yet stopped. */
    fun recordingHere(): Boolean = capture?.captureBusy() == true

    suspend fun awaitRecordingSettled(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { while (recordingHere()) delay(20) } != null

    /** Turns talk's listening off for the exit; whether the setting's write was saved. */
    suspend fun sawListenOff(): Boolean = appSettings.setTalkListenConfirmed(false)

    suspend fun sawListenServiceLeave(): Boolean = TalkService.running.first { !it }.let { true }

    suspend fun releaseLiveWorkOnMain() {
        stopArchivedVoice()
        ReleaseLiveWorkStopSpeech(this)()
        leaveCallOnTaskRemoved()
    }

    fun finishTaskOnMain(task: Activity) = task.finishAndRemoveTask()

    // The album mount (media's OriginalsMount): opened at the start for an existing identity, or by
    // the first foreground start, which may create one.
    val directorySync: DirectorySync = OsDirectorySync
    val registerPeriodic: suspend (Context) -> Unit = { registerOriginalsPeriodic(it) }
    @Volatile var mounted: OriginalsMount? = null
        private set
    private val mountLock = Mutex()

    fun existingMount(): OriginalsMount? = mounted

    /** The mount of an existing identity, opened without the UI (the start and the workers). */
    suspend fun resumeHeadless(): OriginalsMount? = openMount(createIdentity = false)

    suspend fun foregroundStarted(token: Any) {
        val mount = openMount(createIdentity = true) ?: return
        capture?.let { ForegroundStartedStatus(this, token, mount, it)() }
        // A phone already used as a camera gets the background camera on by default, once (its note says so).
        appScope.launch { ArmedDefault(appSettings) { AppGraphArmedDefaultUsed(mount)(appScope) }.atVisibleEntry(availability) { view.value.cameraIdle } }
        probeSignedOutA(this)
        startSettledSync(this)
    }

    private suspend fun openMount(createIdentity: Boolean): OriginalsMount? = mountLock.withLock {
        mounted ?: OriginalsMountOpener(this, createIdentity, MediaTiming).open()?.also { mount ->
            mounted = mount
            startControl(mount)
            startCamera(mount, checkNotNull(control))
            startPairing(mount)
            startBle(mount, checkNotNull(control))
            if (startPendingObserved.compareAndSet(null, mount)) appScope.launch { observeStartPending(mount) }
            startChat(mount)
            openAlbumParts(mount)
            startMedia(mount)
            appScope.launch { refreshOriginals(mount, this@AppGraph) }
            // Once signed in on the enrolled phone, the account is read and this phone's device hint recorded, so a
            // reinstall is recognised; the record's credential counts only then, so a guest is never resolved to signed out.
            appScope.launch { account.refreshOnceEnrolled(combine(mount.namespace.records, account.state) { record, state -> record?.credential?.takeIf { state.loggedIn } }, mount.network) }
            appScope.launch { observeNetwork(mount, this@AppGraph) }
            appScope.launch { FollowUploads(mount, this@AppGraph)() }
            appScope.launch { for (request in refreshRequests) refresh(mount) }
            _view.update { it.copy(deviceId = mount.deviceId) }
            appScope.launch { availability.state.collect { state -> _view.update { it.copy(background = state) } } }
        }
    }

    // Control (commands, state and sync with the backend and the paired devices), over the mount.
    val uplinkPriority = UplinkPriority()
    @Volatile var control: ProductionControlBindings? = null
        private set

    fun existingControlBindings(): ProductionControlBindings? = control

    private fun startControl(mount: OriginalsMount) {
        val bindings = ProductionControlBindings.create(app, mount, config, appScope, uplinkPriority, allowsMe = CameraAllowsCheck(this))
        control = bindings
        nearby = buildNearbyParts(mount, bindings)
        appScope.launch { RoutesWatcher(bindings, this@AppGraph).run() }
        appScope.launch { SyncWatcher(bindings, this@AppGraph).run() }
        appScope.launch { RtmStateWatcher(bindings, this@AppGraph).run() }
    }

    // Camera: the capture controller and its composition over the mount; the camera itself opens
    // only when a recording begins.
    private fun startCamera(mount: OriginalsMount, bindings: ProductionControlBindings) {
        val plans = CapturePlans(config.captureProfile(), mount.roomIndex, Build.FINGERPRINT.ifBlank { "unknown-build" },
            BuildConfig.VERSION_CODE.toLong(), System::currentTimeMillis, CaptureController.WARM_UP_WAIT_MS, appScope)
        if (measurementObserved.compareAndSet(null, plans)) appScope.launch { observeMeasurement(plans) }
        val controller = CaptureController.create(app, mount, appScope, plans, StorageReserveCheck(this),
            TerminalStateCheck(this), serviceLost = { availability.serviceLost() }, sharedMicrophone = sharedMicrophone,
            awaitImportEncoderRelease = ImportEncoderAwaiter(this),
            // The screen engine holds the background camera off, ends its run and follows the run's journal facts.
            suspendCameraForScreen = availability::suspendForScreen, endScreenRun = RunRefusalCheck(mount, this),
            screenRunChanges = { mount.db.cameraJournalDao().observeScreenRun(mount.deviceId, it.sessionId, it.runId).filterNotNull() })
        capture = controller
        // The app on screen is the controller's start authority (StartAuthority.VISIBLE).
        appScope.launch { activityVisible.collect(controller::visible) }
        val storage = AndroidMediaStorageProbe.create(app, mount.mediaRoot,
            checkNotNull(File(checkNotNull(mount.db.openHelper.readableDatabase.path)).parentFile))
        cameraStorage = storage
        // This phone's finished runs settle their segments' stream ends: a pass as each execution finishes; an execution
        // of an earlier start (through the journal's last one now) that has no stream counts as ended.
        val settler = appScope.async(Dispatchers.IO) {
            SegmentSettler(mount.db, mount.deviceId, mount.mediaRoot, bindings.state.sink, appScope,
                RoomCameraJournal(mount.db, mount.deviceId).read().state.executionId).also { it.start() }
        }
        val composition = CameraComposition.obtain(mount) {
            CameraComposition.Ports(
                capture = controller.platform,
                planFor = { checkNotNull(plans.planFor(it)) },
                writer = StorageTypedAssetWriter(AndroidAssetFiles(mount.mediaRoot)),
                storage = storage,
                cameraTime = bindings.clock.camera,
                riderTime = bindings.clock.rider,
                timeMapper = bindings.timeMapper,
                foreground = controller.foreground,
                audioPermitted = { ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED },
                scheduler = CoroutineMediaScheduler(CoroutineScope(SupervisorJob() + Dispatchers.Default)),
                streamIds = { executionId -> "ps_e${executionId}_${Ids.uuid().take(8)}" },
                commandIds = CommandIdFactory { "cmd_" + Ids.uuid() },
                committed = bindings.state.sink,
                executionFinished = { id -> appScope.launch { settler.await().executionFinished(id) } },
                startPreparation = controller.startPreparation,
                // The camera admits each start and join (its storage reserve, permissions, plans), observed for the status screen.
                executionAdmission = AppGraphObservedAdmission(controller.executionAdmission, this),
                planner = plans,
                trust = CameraTrustPublisher(mount.db, mount.deviceId),
                screen = controller.screen,
            )
        }
        appScope.launch { alertRecording(mount, composition) }
        appScope.launch {
            controller.establishRestoredDemand(composition)
            controller.attach(composition)
            bindings.attachCamera(composition, controller::mayReceiveCommands, viewfinder = controller::applyRemoteViewfinder)?.let {
                startRider(mount, bindings, it)
                bindings.startSync(activityVisible, mount.network, realtime = { true }, leftWithDebt = {}) {
                    ControlSync.Conditions(
                        recording = !view.value.cameraIdle,
                        rtmConnected = view.value.realtimeConnected,
                        runOutstanding = rider.value?.view?.value?.runActive == true,
                    )
                }
            }
        }
    }

    // A run taken up by this phone's camera lights the phone if it is asleep or locked (RecordingAlert); its end lets go.
    private suspend fun alertRecording(mount: OriginalsMount, composition: CameraComposition) {
        mount.db.cameraJournalDao().observeRevision(mount.deviceId)
            .map { composition.journal.read(CameraJournalScope.ACTIVE).intervals.values.any { it.status == IntervalStatus.ACCEPTED } }
            .distinctUntilChanged()
            .collect { recording -> if (recording) RecordingAlert.onRecordingStarted(app, null, 0) else RecordingAlert.onRecordingStopped(app) }
    }

    // The rider: runs on the paired camera phones that take new work, and on this phone while its camera graph is open.
    private fun startRider(mount: OriginalsMount, bindings: ProductionControlBindings, camera: CameraControlGraph) {
        val dao = mount.db.trustedPeerDao()
        val peers = MutableStateFlow<List<RiderControl.Camera>>(emptyList())
        appScope.launch {
            dao.newWorkCount().collect { peers.value = dao.newWorkPeers().map { RiderControl.Camera(it.peerDeviceId, it.displayName, acceptsFrustum = true) } }
        }
        val self = SelfRecordingTarget.from(this)
        _rider.value = RiderControl(mount.deviceId, camera.dispatcher, bindings.state.store::authority, bindings.clock.rider,
            CommandIdFactory { "cmd_" + Ids.uuid() }, appScope,
            candidates = { listOfNotNull(self?.candidate()) + peers.value },
            countdownSeconds = { appSettings.riderCountdownSeconds.value },
            maxDurationSeconds = { appSettings.riderMaxDurationSeconds.value },
            exchange = { if (it == mount.deviceId) "self" else dao.newWorkPeer(it)?.exchangeId },
            blocked = { id -> id != mount.deviceId && peers.value.none { it.id == id } },
            changes = merge(peers.map {}, bindings.state.commits, mount.db.stateObjectDao().replicaCount().map {}))
            .also {
                it.bindings = bindings
                it.clips = { plan -> riderAlbumData?.let { (repository, store) -> riderAlbumClips(repository, store, plan) }.orEmpty() }
                it.refreshClips = { riderAlbumData?.first?.refresh() }
                // The paired cameras' battery, read while the app is in front (telemetryVisible) and polled for their rows.
                appScope.launch { activityVisible.collect { on -> bindings.telemetryEnabled.value = on } }
                appScope.launch { peers.collectLatest { cameras -> ActivityPoller(it)(cameras.map { c -> c.id }) } }
            }
    }

    fun syncNow() {
        control?.syncNow()
    }

    /** The realtime link's state, into the entry view. */
    fun publishRealtime() {
        val connected = control?.owner?.connection?.state?.value?.readiness == RtmReadiness.CONNECTED
        _view.update { it.copy(realtimeConnected = connected) }
    }

    /** The start's pass over the mount of an existing identity (PoseApp). */
    suspend fun headlessOpportunity() {
        val mount = resumeHeadless() ?: return
        probeSignedOutB(this)
        periodicOpportunity(mount)
    }

    /** One media pass over [mount] (the start and OriginalsWorker); the typed control result. */
    suspend fun periodicOpportunity(mount: OriginalsMount): PassResult? =
        coroutineScope { OpportunityPass(mount, this@AppGraph)(this) }

    // The entry view follows the mount's uploads and access: each change asks for one refresh.
    val refreshRequests = Channel<Unit>(Channel.CONFLATED)

    suspend fun refresh(mount: OriginalsMount) {
        RefreshAction(mount, this).run()
    }

    suspend fun opportunityFirst() = opportunityPairing()

    // The playback opportunity (AppGraphPlaybackOpportunity) over the mount.
    suspend fun opportunitySecond() {
        playbackOpportunity(mounted ?: return)
    }

    // Channel review playback: the review cache over the mount, whose reads a boundary fences; set while a warm-up waits.
    @Volatile internal var reviewCache: ReviewCacheAuthority? = null
        private set
    internal val reviewWarming = AtomicBoolean(false)
    fun reviewPlaybackBoundary(invalidation: ReviewReadInvalidation) { reviewCache?.invalidate(invalidation) }

    /** Starts one playback opportunity over the mount unless a warm-up already runs. */
    internal fun playbackOpportunity() {
        val mount = mounted ?: return
        if (reviewWarming.compareAndSet(false, true)) appScope.launch { playbackOpportunity(mount) }
    }

    /** A channel read with no review scope yet: warms the playback opportunity, waits for it, then asks [ready]. */
    internal suspend fun awaitPlaybackWarm(ready: () -> Boolean): Boolean {
        playbackOpportunity()
        while (reviewWarming.get()) delay(20)
        return ready()
    }

    /** The review cache's timing lines. */
    fun speedLine(line: String) { Log.i("PoseReview", line) }

    // Pairing with the user's other devices: one owner per mount, one surface over it.
    internal var pairingOwner: ProductionPairingOwner? = null
        private set
    internal val _pairing = MutableStateFlow<ProductionPairingSurface?>(null)
    internal val pairing: StateFlow<ProductionPairingSurface?> get() = _pairing

    internal fun existingPairingOwner(): ProductionPairingOwner? = pairingOwner

    internal fun pairingAction(block: suspend ProductionPairingSurface.(ProductionPairingSurface) -> Unit) {
        val surface = _pairing.value ?: return
        appScope.launch { surface.block(surface) }
    }

    private fun startPairing(mount: OriginalsMount) {
        val owner = ProductionPairingOwner.fromMount(mount, displayName = Build.MODEL,
            // A revoked pairing ends the nearby album's connections and sessions built on that exchange.
            beforeAuthorityChange = { _, _ -> }, onRevoked = { peer, exchange -> nearby?.run { source.pairingEnded(peer, exchange); server.pairingEnded(peer, exchange) } })
        pairingOwner = owner
        val surface = ProductionPairingSurface.from(owner,
            visible = { token -> synchronized(foregroundLock) { token in foregroundTokens } },
            cameraIdle = { view.value.cameraIdle },
            runOpen = { rider.value?.view?.value?.runActive == true },
            accountRefresh = { refreshAccount() })
        _pairing.value = surface
        // The mount's active scope is the app in front: the surface reconciles (and the uploader works) while it is.
        appScope.launch { activityVisible.collect { mount.activeScope.value = it } }
        appScope.launch { PairingSurfaceCollector(mount, surface).run() }
        appScope.launch { PairingGroupWatcher(mount, this@AppGraph, surface).run() }
        appScope.launch { watchPeers(surface, this@AppGraph) }
        appScope.launch { account.state.collect(AccountStateCollector(this@AppGraph, surface)) }
    }

    // BLE control links with the paired phones: one owner per mount, synced at each foreground start,
    // on pairing changes and from the developer page; a sighted peer is dialled.
    @Volatile private var ble: ProductionBleSessionOwner? = null
    internal val trustedPeers = AtomicReference<List<String>>(emptyList())

    private fun startBle(mount: OriginalsMount, bindings: ProductionControlBindings) {
        val clock = object : Clock { override fun nowMillis() = System.currentTimeMillis() }
        lateinit var owner: ProductionBleSessionOwner
        val native = ProductionBleNative.factory(app, appScope, mount.deviceId, onPeerSeen = { owner.connect(it) }, flags = { AdvertFlags() })
        owner = ProductionBleSessionOwner(mount, appScope, bindings.local, clock,
            EventLog(mount.deviceId, clock, AndroidEventSink(ring) { nearbyTrace("event=ble ${it.type}") }), BleAdmissionProvider(this),
            strictHandler = { bindings.localHandler(DeliveryRoute.BLE) }, nativeFactory = native,
            onLink = BleLinkChangedHandler(this), onRadioStopped = BleRadioStoppedHandler(this))
        ble = owner
    }

    fun bleAdmission() = ProductionBleSessionOwner.Admission(foreground = activityVisible.value,
        recordingContinuation = recordingHere(),
        permissions = (if (Build.VERSION.SDK_INT >= 31) listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT) else listOf(Manifest.permission.ACCESS_FINE_LOCATION))
            .all { ContextCompat.checkSelfPermission(app, it) == PackageManager.PERMISSION_GRANTED },
        bluetooth = app.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true)

    /** Brings the BLE owner in line with its admission and the trusted peers: it holds the radio while
     *  there are peers, or when [bleOn] asks for it, and dials each peer. */
    suspend fun bleSync(reason: String, bleOn: Boolean) {
        val owner = ble ?: return
        val peers = checkNotNull(mounted).db.trustedPeerDao().transportPeers().map { it.peerDeviceId }
        nearbyTrace("role=ble event=sync reason=$reason peers=${peers.size}")
        owner.refreshAdmission()
        if ((bleOn || peers.isNotEmpty()) && owner.startOpportunity().await()) peers.forEach { owner.connect(it) }
    }

    fun reconnectBluetooth() { appScope.launch { bleSync("reconnect", bleOn = true) } }

    fun bleLinkChanged(event: ProductionBleSessionOwner.LinkEvent) {
        nearbyTrace("role=ble event=link peer=${event.peerDeviceId.takeLast(6)} connected=${event.connected}")
        _view.update { it.copy(localLinked = event.connected) }
    }

    fun bleRadioStopped(event: ProductionBleSessionOwner.RadioStopped) =
        nearbyTrace("role=ble event=radio_stopped running=${event.wasRunning} released=${event.cleanup.isReleased}")

    // Talk and the day summaries, over the mount's database and this phone's key.
    private fun startChat(mount: OriginalsMount) {
        val base = config.originalsEndpoint
        val credential = { mount.namespace.records.value?.credential.orEmpty() }
        val identity = { (account.state.value as? AccountState.Bound)?.let { AccountIdentity(it.accountId, account.identityEpoch.value) } }
        // The account's read state of the channel talk has open: attached by the sync, shown through the store.
        val accountState = AccountChatState(mount.db, mount.db.accountStateDao(), mount.deviceId, identity,
            { ChatStore.Epochs.selectionEpochOf(mount.deviceId).get() }, changed = { _chat.value?.scheduleRefresh() })
        val store = ChatStore(mount.db.chatDao(), mount.deviceId, File(app.filesDir, "chat"), accountState)
        val summaries = DaySummariesSurface.http(foreground = { activityVisible.value }, baseUrl = base,
            credential = credential, parentScope = appScope, captionMode = appSettings.captionMode,
            captionLanguage = appSettings.captionLanguage, setCaptionMode = appSettings::setCaptionMode,
            setCaptionLanguage = appSettings::setCaptionLanguage, hints = store.arrivals,
            prefs = app.getSharedPreferences("pose-summary", Context.MODE_PRIVATE),
            selectedGroup = { chat.value?.selectedGroup() }, principal = { chatActionPrincipal().accountId },
            actionPorts = { summaryActionPorts })
        val chat = ChatGraph(app, mount.deviceId, store, PhoneLearningRemote(HttpChat(base, credential), phoneDirectory), appSettings,
            { mount.record.keyPair }, summaries, appScope, templates = scheduleTemplates(),
            comparisonActions = TalkComparisonActions(mount.deviceId, accountState, { account.currentAuthenticatedPrincipal(mount.deviceId) },
                { _chat.value?.newWorkClosed() == false }, appScope, send = { c, f -> _chat.value?.composer?.sendComparison(c, f) },
                reload = store::storedComparison, snapshotForTalk = { id, revision, who -> savedComparisons()?.snapshotForTalk(id, revision, who) }),
            identity = identity,
            files = { g ->
                ChatFileController(app, mount.deviceId, mount.db.chatFileDao(), mount.db.chatDao(), appScope,
                    composer = { g.composer },
                    expect = { g.talk?.selectionAtPress().let { it?.first to it?.second } },
                    pictureBytes = { envelope -> envelope.blob?.let { store.blob(it.id) }?.let(g::readBlobFile) },
                    voiceChunks = { id -> mount.db.chatDao().chunks(id).map { it.bytes }.takeIf { it.isNotEmpty() } },
                    entryChanges = store.entryChanges,
                    // A saved picture or voice is named in its sender's zone, as the roster's local.tz tells.
                    mediaDeviceZone = { group, device ->
                        MediaDeviceZones(g.sync.groupState.value?.group.orEmpty(), g.sync.roster.mapNotNull { (d, m) -> m.local?.let { d to it } }.toMap())
                            .zone(group, device)
                    },
                ).also { it.reconcile() }
            },
            fileDao = mount.db.chatFileDao(), microphone = sharedMicrophone, stateRemote = AccountStateHttp(base, credential, identity),
            pendingJoins = PendingJoinStore(mount.db.channelDao(), mount.deviceId))
        chat.start()
        TalkService.attach(chat)
        ScheduleAlarmReceiver.attach(chat::schedulePass)
        TalkNotifyReceiver.attach(chat::notifyDismissed)
        ChatPullWorker.reconciler = { chat.sync.pushOnce() }
        chat.sync.callsChanged = { calls.store.hint() }
        chat.sync.runsChanged = { linkImports.hint() }
        chat.sync.libraryChanged = { albumParts?.library?.poke() }
        chat.sync.prefsChanged = { displaySync.pull() }
        chat.sync.videoThreadsChanged = { videoCommentsSync()?.poke() }
        // The captions controller keeps its state on the main thread, as its scope does.
        chat.sync.captionsChanged = { feed -> appScope.launch { calls.captions.onFeed(feed) } }
        HttpChat.onSignedOut = chatForAccountStale(this)
        ChatFileWork.env = {
            ChatFileEnv(app, mount.deviceId, mount.db.chatFileDao(), mount.db.chatDao(),
                HttpChatFileApi(base, credential), HttpBlobTransport(), ChatFileSaver(app))
        }
        _chat.value = chat
        startCameraAccess(mount, chat)
    }

    // Camera access: the camera blocks of this phone's channels' rosters, read again for each channel while the app
    // is in front; a camera whose policy leaves this user out takes no new work from this phone.
    @Volatile internal var accessCache: CameraAccessCache? = null
        private set
    @Volatile internal var accessRefresher: CameraRosterRefresher? = null
        private set
    fun cameraAllowsMe(camera: String): Boolean = accessCache?.allowsMe(camera) ?: true
    // This phone's own camera access (who may use it as a camera), kept and published to the channels.
    @Volatile internal var accessStore: CameraAccessStore? = null
        private set

    /** The nearby lab's cos-reads switch: how many album copy pieces are read at once from the cloud. */
    fun setAlbumCosReadParallelism(slots: Int) { albumParts?.copies?.readSlots = slots }

    /** The fingerprint a receiver declaration of this build carries (ReceiverCapabilities.fingerprint), read by the session lab. */
    fun declarationFingerprint(): String =
        ReceiverCapabilities.fingerprint(Build.FINGERPRINT.ifBlank { "unknown-build" }, BuildConfig.VERSION_CODE.toLong())

    private fun startCameraAccess(mount: OriginalsMount, chat: ChatGraph) {
        val cache = CameraAccessCache(mount.db, mount.deviceId)
        val refresher = CameraRosterRefresher(cache, chat.remote::groupOf,
            { mount.db.chatDao().groupFences(mount.deviceId).filter { it.role != null }.map { it.groupId }.toSet() })
        accessCache = cache
        accessRefresher = refresher
        accessStore = CameraAccessStore(mount.db, mount.deviceId,
            republish = { CameraComposition.existing()?.trust?.let { CameraRepublish(it)() } },
            withdraw = { peer -> pairingOwner?.withdrawals?.apply(peer) },
            access = chat.remote::access,
        ).also { it.start(appScope) }
        appScope.launch {
            cache.recover()
            refresher.start(appScope)
            activityVisible.collect(refresher::setEligible)
        }
    }

    /** Talk's server answered that this phone is signed out: the account is read again. */
    fun chatAccountStale() { appScope.launch { runCatching { refreshAccount() } } }

    // Talk's schedule templates, kept in a file and synced with the account.
    private val templates by lazy {
        ScheduleTemplateRepository(HttpScheduleTemplates(config.originalsEndpoint, mediaCredential), File(app.filesDir, "schedule-templates.json"))
    }
    fun scheduleTemplates(): ScheduleTemplateRepository = templates

    /** Who acts in chat, summary and support actions: this phone and the account it is bound to. */
    fun chatActionPrincipal(): ActionPrincipal {
        val deviceId = mounted?.deviceId.orEmpty()
        // A phone not signed in acts under the principal the server keeps for it, as its logins' expected principal.
        val principal = (account.currentAuthenticatedPrincipal(deviceId) ?: account.authenticatedPrincipal.value?.takeIf {
            account.state.value !is AccountState.Bound && it.principal.deviceId == deviceId && it.identityEpoch == account.identityEpoch.value
        })?.principal
        return ActionPrincipal(deviceId, principal?.accountId.orEmpty(), principal?.bindingVersion ?: 0L)
    }

    // Support chat and the actions its cards and the summary's cards confirm.
    val support: SupportGraph by lazy {
        val http = HttpSupportChat(baseUrl = config.originalsEndpoint,
            credential = { mounted?.namespace?.records?.value?.credential.orEmpty() })
        val host = AppClientActionHost(appSettings, quiet = { view.value.cameraIdle }, recheckUploads = ::recheckUploads,
            hasRun = ClientActionsMountCheck(this))
        SupportGraph(config.originalsEndpoint, { mounted?.namespace?.records?.value?.credential }, CapabilityStore(),
            ClientActions(host, PrefsAckStore(app.getSharedPreferences("pose-client-actions", Context.MODE_PRIVATE)), http,
                SupportActionPrincipalProvider(this)),
            SupportActionPrincipalProvider(this), { AppLanguage.lang }, { SupportClient(app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty(), model = Build.MODEL, os = Build.VERSION.RELEASE) },
            SupportLogsProvider(this), http,
            // Dictation records as talk does, on this phone's key, from the mount at each press.
            recorder = MountedDictationRecorder {
                val mount = checkNotNull(mounted)
                TalkDictationRecorder(sharedMicrophone, mount.record.keyPair, mount.deviceId, object : TalkEncoderFactory {
                    override fun open(profile: TalkProfile) = MediaCodecOpusEncoder.open(profile,
                        TalkOpusEncoders.discover() ?: throw java.io.IOException("no Opus encoder available"))
                })
            },
            micPermitted = { ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED })
    }
    val summaryActionPorts: SummaryActionPorts by lazy {
        SummaryActionPorts(support.http, support.capabilities, support.clientActions, SummaryActionPrincipalProvider(this)) {
            support.controller
        }
    }

    /** The recent diagnostic timeline a support request carries. */
    suspend fun supportLogs(): String? = diagnosticTimeline(ring.snapshot()).takeIf { it.isNotEmpty() }?.joinToString("\n")

    /** Asks the uploader to look at its queue again. */
    fun recheckUploads() {
        mounted?.uploader?.recheck()
    }

    // Logging this phone out, or resetting it (Settings > Account): refused while a camera records or its
    // state is unknown; while the account changes, this phone's camera admits no start and library edits wait.
    private val phoneReset by lazy {
        PhoneReset(account, { PhoneResetFacts(this)() }, object : PhoneReset.Fence {
            override suspend fun raise() { existingComposition()?.coordinator?.beginLogout() }
            override suspend fun lower() { existingComposition()?.coordinator?.endLogout() }
        }, { albumParts?.library?.pauseEdits() }, { albumParts?.library?.resumeEdits() },
            wipe = { account.store.forgetLastLogin() })
    }

    suspend fun logoutPhone(): PhoneReset.Outcome = phoneReset.run(destructive = false)
    suspend fun resetPhone(): PhoneReset.Outcome = phoneReset.run(destructive = true)

    /** This phone's camera and the rider run's cameras: recording now, or not yet settled. */
    suspend fun logoutFacts(): PhoneReset.Facts {
        val recording = mutableListOf<String>()
        val unknown = mutableListOf<String>()
        existingComposition()?.coordinator?.logoutSnapshot()?.state?.let { state ->
            when (state.phase) {
                SensorPhase.START_REQUESTED, SensorPhase.RECORDING -> recording += state.cameraId
                SensorPhase.STOP_REQUESTED, SensorPhase.RECOVERING -> unknown += state.cameraId
                SensorPhase.IDLE, SensorPhase.FAILED -> Unit
            }
        }
        rider.value?.view?.value?.let { view ->
            if (view.runActive) recording += view.targets.keys - recording.toSet()
            else if (view.runUnresolved) unknown += view.targets.keys - unknown.toSet()
        }
        return PhoneReset.Facts(recording, unknown)
    }

    // The album's parts over the mount: the copies' authority and engine, trims, marks, voice-overs
    // and their sync, video comments, reviews, the library and the cue cards.
    internal class AlbumParts(
        val authority: AlbumAuthority,
        val copies: AlbumCopyEngine,
        val trims: RoomClipTrims,
        val marks: RoomRunMarks,
        val voiceovers: RoomRunVoiceovers,
        val voiceoversSync: RunVoiceoversSync,
        val comments: RoomVideoComments,
        val reviews: RoomClipReviews,
        val library: LibrarySync,
        val imports: ImportEngine,
        val clips: OfflineAlbumClips,
        val watch: WatchRoom,
        val voiceoverSession: VoiceoverSession,
        val aliases: AlbumAliases,
        val cues: RoomCueCards,
        val annotationVoice: AnnotationVoice,
    )
    @Volatile internal var albumParts: AlbumParts? = null
        private set

    private fun openAlbumParts(mount: OriginalsMount) {
        val authority = openAlbumCopies(mount)
        val base = config.originalsEndpoint
        val credential = { mount.namespace.records.value?.credential.orEmpty() }
        val owner = mount.deviceId
        val principal = { sharedVideoPrincipal() }
        val principalChanges = account.authenticatedPrincipal
        val files = VoiceoverFiles(File(app.filesDir, "voiceovers"))
        lateinit var comments: RoomVideoComments
        val sync = RunVoiceoversSync(mount.db, owner, HttpRunVoiceovers(base, credential, owner = owner,
            foreground = { activityVisible.value }), files, appScope, foreground = { activityVisible.value },
            currentPrincipal = principal, threadGate = { comments.voiceoverGate(it) })
        // A finished take's push starts once it is finalized.
        val finalizer = VoiceoverFinalizer(mount.db, owner, files, changed = sync::poke)
        val voiceovers = RoomRunVoiceovers(mount.db, owner, files, appScope, changed = sync::poke, fetch = sync::fetch,
            ready = finalizer::awaitRecovered, fetchFace = sync::fetchFace, currentPrincipal = principal,
            principalChanges = principalChanges)
        // The marks' sync pushes each stored change and pulls the others' marks; a mark's voice note is kept under
        // annotation-audio and staged to the server before its mark.
        val markAudio = File(app.filesDir, "annotation-audio")
        val audioPrincipal = { principal() ?: SpeechPrincipal(owner, "", 0L) }
        val audioRemote = HttpAnnotationAudio(base, credential, markAudio, audioPrincipal)
        val marksSync = RunMarksSync(owner, principal, onPulled = { comments.poke() }, readGeneration = { 0L }, admitPrincipal = {},
            pullWhile = { true }, replayAtStartup = true, db = mount.db, riderId = owner, remote = HttpRunMarks(base, credential),
            audioRemote = audioRemote,
            wallMs = System::currentTimeMillis, capacity = { true }, limits = RunMarkStorage.Limits(), parent = appScope,
            threadExtensions = { comments.markExtensions(it) })
        val attachments = AnnotationAttachmentDomain(mount.db, mount.db.annotationAttachmentDao(), owner, markAudio, audioPrincipal,
            changed = marksSync::poke)
        val marks = RoomRunMarks(mount.db, owner, appScope, changed = marksSync::poke, currentPrincipal = principal, attachments = attachments)
        // A mark's voice note: recorded as talk records (this phone's key, the shared microphone) while the app is in front
        // and not recording, played as talk plays, fetched from the server when it isn't here; unsaved takes are swept.
        val noteAdmitted = { activityVisible.value && !recordingHere() }
        val annotationVoice = AnnotationVoice(attachments, markAudio, principal, noteAdmitted,
            { dir -> TalkAnnotationAudioRecorder(sharedMicrophone, mount.record.keyPair, owner, dir, noteAdmitted) },
            TalkAnnotationAudioPlayer(app), audioRemote::materialize, appScope)
        appScope.launch { AlbumPartsSweep(annotationVoice) }
        // The metadata's sync pushes the trims, notes, favourites, names and hidden flags kept here and pulls the server's;
        // an account's first pass puts it in force for the records' stamps and takes over the edits made under it.
        val metadata = ClipMetadataSync(mount.db, owner, HttpClipMetadata(base, credential), { principal()?.accountId }, appScope,
            Dispatchers.IO, System::currentTimeMillis, 2_000L, holdBack = { false }, adopts = SnapshotAdopts(mount, this)::invoke,
            currentPrincipal = principal,
            onAdopted = {}, readGeneration = { 0L }, cueReadAdmission = null, pullWhile = { true }, networkUp = null,
            foreground = { activityVisible.value }, unreachableRetryMs = ClipMetadataSync.UNREACHABLE_RETRY_MS,
            elapsedMs = SystemClock::elapsedRealtime)
        // Group fence changes replay the annotation syncs from the start; a return to the foreground resumes them.
        val replay = Ref.ObjectRef<AnnotationReplay>().apply { element = AnnotationReplay(mount.db, owner, appScope, AtomicLong(), metadata, marksSync, sync) }
        appScope.launch { activityVisible.collect(AppGraphAlbumPartsVisibility(this@AppGraph, mount, replay)) }
        // A sign-in, sign-out or rebinding (principal and identity epoch) replays them from the start under the new account.
        appScope.launch { AppGraphAlbumPartsMap(account.authenticatedPrincipal).collect(AppGraphAlbumPartsChangedCollector(this@AppGraph, mount, replay)) }
        // A sign-in or sign-out reads the authenticated principal again, as the start's pass does.
        appScope.launch { account.state.collect { opportunitySecond() } }
        val capability = account.authenticatedPrincipal.map { snapshot ->
            snapshot?.principal?.let { ThreadCapability(ThreadCapability.keyOf(SpeechPrincipal(it.deviceId, it.accountId, it.bindingVersion)), true) }
                ?: ThreadCapability.NONE
        }.stateIn(appScope, SharingStarted.Eagerly, ThreadCapability.NONE)
        comments = RoomVideoComments(mount.db, HttpVideoThreads(base, credential), marks, voiceovers, principal, capability, appScope)
        // The library pulls the public library and every channel this phone belongs to (its group fences); a channel joined,
        // made or left since the start pokes a pass, so its library is read in the same run.
        val memberships = mount.db.chatDao().groupFencesFlow(owner).map { rows -> rows.map { it.groupId }.toSet() }
            .stateIn(appScope, SharingStarted.Eagerly, null)
        val library = LibrarySync(mount.db.libraryDao(), HttpLibrary(base, credential),
            account = { (account.state.value as? AccountState.Bound)?.accountId ?: owner },
            scopes = { setOf("demos") + memberships.value.orEmpty() }, scope = appScope)
        appScope.launch { memberships.filterNotNull().drop(1).collect { library.poke() } }
        // A return to the foreground reads the library again once its last pull is stale; leaving the app pushes and pulls it.
        appScope.launch { activityVisible.collect { if (it) library.foreground() else library.background() } }
        val copies = AlbumCopyEngine(mount.db, authority, albumCopyFiles, AlbumFreeFloorReader(this),
            HttpReplayManifest(base, credential, config.mediaHost, allowLoopback = BuildConfig.DEBUG, lane = HttpReplayManifest.Lane("pose-copy-manifest")),
            config.mediaHost, ::mediaConnection, ImportPreemptedReader(this), { albumParts?.clips?.refresh() },
            speeds = video.pose.app.album.ClipTransferSpeeds(appScope))
        val trims = RoomClipTrims(mount.db, owner, appScope, changed = metadata::poke, pull = { metadata.sync() }, currentPrincipal = principal)
        val imports = openImports(mount, authority, copies) { albumParts?.clips?.refresh() }
        openRecordingOutputs(mount)
        val operations = SharedVideoOperations(mount.db, owner, principal, changed = metadata::poke)
        val aliases = AlbumAliases(mount.db, owner, appScope, changed = metadata::poke, currentPrincipal = principal)
        // Cue cards are pushed with the metadata as the account's cue items; a card made under another account is
        // not written (loadCueCardIds).
        val cues = RoomCueCards(mount.db, owner, appScope, changed = metadata::poke, currentPrincipal = principal,
            principalChanges = principalChanges, foreign = { loadCueCardIdsOnIo(mount, this, principal) })
        val (frames, exporter) = callExports()
        // The own album's reads are admitted while its namespace is active, from the mount's opening (as DemoClipSource's).
        val ownLocal = OwnLocalAlbumSource(app, owner, mount.db, albumCopyFiles, OwnLocalAlbumNamespace(owner).also { it.activate() }, exporter, frames = frames,
            copyReadUsed = { key -> authority.watched(CopyKey(owner, key.sessionId, key.runId, key.cameraId), System.currentTimeMillis()) },
            copyAdmitted = { row -> authority.refusal(row) == null })
        // Playback and sharing of channel reviews: the review cache reads for the channel open in talk.
        val review = HttpReview(base, credential, { checkNotNull(reviewScope(owner)) }, REVIEW_MEDIA_HOST, allowLoopback = BuildConfig.DEBUG)
        val reviewCache = ReviewCacheAuthority(mount.db.reviewCacheDao(), ReviewCacheFiles(File(app.noBackupFilesDir, "review-cache")),
            ReviewCacheMediaPort.http(review),
            owner, app.packageName, REVIEW_MEDIA_HOST, { reviewScope(owner) }, AlbumFreeFloorReader(this), appScope,
            speedLine = AppGraphAlbumPartsSpeedLine(this))
        AlbumShareProvider.install { reviewCache }
        this.reviewCache = reviewCache
        val channels = ReviewChannels(owner, mount.db, appScope)
        val clips = OfflineAlbumClips(mount.db, owner, authority, imports, copies, albumCopyFiles, operations, aliases,
            HttpAlbumLifecycle(base, credential), principal, principalChanges, sync, appScope,
            askForBackgroundWork = { appScope.launch { runCatching { mount.enqueueDrain() }; runCatching { AlbumCopyDrain(this@AppGraph)(this) } } },
            ownLocal = ownLocal, trims = trims, posters = runPosters,
            playbackPort = ReviewPlaybackHost(owner, ownLocal, reviewCache, { reviewScope(owner) }, mounted = { mounted === mount },
                awaitWarm = AppGraphAlbumPartsAwaitWarm(this)),
            metadata = metadata, runMarksSync = marksSync, channelWalk = AlbumPartsChannelWalk(channels, review) { reviewScope(owner) },
            // A run moved to or out of the recycle bin reads the run list again, as a published link import does.
            runList = { riderAlbumData?.first?.refresh(); albumParts?.clips?.refresh() })
        albumParts = AlbumParts(authority, copies, trims, marks, voiceovers, sync, comments,
            RoomClipReviews(mount.db, owner, appScope, changed = metadata::poke, currentPrincipal = principal, principalChanges = principalChanges), library,
            imports, clips,
            // Watch together in the channel open in talk, while the camera is idle.
            WatchRoom(HttpWatch(base, credential), appScope, appScope, quiet = { view.value.cameraIdle }, lifetime = {
                watchLifetimeOf(owner, account.state.value, ChatStore.Epochs.selectionEpochOf(owner).get(), chat.value?.talk?.selectionAtPress())
            }),
            // Voiceovers recorded in the player: the call's mic while a call holds it, else the microphone.
            VoiceoverSession(voiceoverLifetime, recordingPriority.encoderLease, voiceovers, finalizer,
                { stem -> files.audio(stem) to files.events(stem) },
                { VoiceoverAacEncoder.prepare(app, AppGraphAlbumPartsVoiceoverSessionMic(this)) },
                { bytes -> files.root.usableSpace >= bytes }, appScope, log = { Log.w("VoiceoverSession", it) }), aliases, cues, annotationVoice)
        appScope.launch { finalizer.recover() }
        // The picture angles this phone kept per camera and day before they were kept in the takes' frames are pinned
        // once into the listed takes that have no frame yet.
        trims.pinDefaults(clips.clips, cameraPictureAngles(app))
        // Target scans: each kept angle of the album is scanned for the targets selected in Settings and its trim suggested;
        // a change of the targets or of the kept angles asks again, and a scan an earlier run left unfinished resumes.
        val scanner = ClipTargetScanner(owner, trims, AppGraphAlbumPartsSelectedTargets(this), ClipTargetScanner.offlineSegments(mount.db, albumCopyFiles),
            { file, targets -> TargetVideoScanner().scan(file, targets) { if (scanFilming() || scanTooHot()) throw ScanPostponed() }.observations },
            AppGraphAlbumPartsScanTooHot(this), AppGraphAlbumPartsScanFilming(this), appScope, Dispatchers.Default)
        appScope.launch { scanner.resume() }
        appScope.launch {
            combine(clips.clips, mount.db.targetDao().observeSetting(owner)) { shown, _ -> shown }.collect { shown ->
                shown.forEach { clip -> clip.angles.filter { it.copy is Copy.Offline }
                    .forEach { scanner.request(CopyKey(owner, clip.key.sessionId, clip.key.runId, it.cameraId)) } }
            }
        }
        // Leaving the app hands the copies still queued to the copy worker.
        appScope.launch { activityVisible.filter { !it }.collect { backgroundHandoff(copies, this@AppGraph) } }
        // The album's clips follow the import jobs, the run and phone names, the shared hidden flags, the channel
        // selection and the own album's snapshots; each return to the foreground reads them again and kicks the imports.
        appScope.launch { clips.reload() }
        appScope.launch { collectPublishedJobs(imports, clips) }
        appScope.launch { collectFixed(aliases.runs, clips) }
        appScope.launch { collectChangeNotifications(aliases.phones, clips) }
        appScope.launch { AlbumPartsPublishPhone(aliases, this@AppGraph, mount) }
        // The phones' names, colours and icons set in their identity sheets, for Devices, Home and the album.
        appScope.launch { collectAliasIdentities(aliases) }
        appScope.launch { collectSharedHidden(operations, clips) }
        appScope.launch { SelectionWatch(channels, clips).collectSelection() }
        // The server's sync summary against the library, marks and metadata cursors and the run list: each channel selected
        // for the review and each return to the foreground compare them, and an engine that drifted is reset.
        val reconciler = SyncReconciler(HttpSyncSummary(base, credential), RoomReconcileLocal(mount.db, owner, { library }, marksSync, metadata, clips), appScope)
        appScope.launch { ReviewSelectionSync(channels, reconciler)(this) }
        appScope.launch { activityVisible.filter { it }.collect { reconciler.foreground(channels.selectedNow()) } }
        // A pairing change reconciles the copies' authority, rescans the annotation syncs and reloads the clips.
        appScope.launch {
            collectWhileOpen({ mount.db.isOpen }, { mount.db.albumDao().peersChanged() },
                PeersCollector(clips, Ref.BooleanRef().apply { element = true })::emit)
        }
        riderAlbumData?.first?.let { repository -> appScope.launch { repository.state.collect(SnapshotCollector(clips)) } }
        appScope.launch { activityVisible.filter { it }.map { }.collect(ReloadCollector(clips)) }
        // Videos shared to the app wait in the intake until this phone has a principal to import them under.
        appScope.launch {
            combine(importIntake.pending, account.authenticatedPrincipal) { shared, _ -> shared.isNotEmpty() && reviewPrincipal(owner) != null }
                .filter { it }.collect { importVideos(appScope, app, imports, importIntake, importIntake.claim(), null) }
        }
    }

    // Imports from the phone: ImportService runs the conversion, OriginalsWorker's drain the stages after it; a
    // conversion waiting for power asks for the charging work, and each opening of the conversion gate kicks it.
    private fun openImports(mount: OriginalsMount, authority: AlbumAuthority, copies: AlbumCopyEngine, changed: () -> Unit): ImportEngine {
        val owner = mount.deviceId
        val base = config.originalsEndpoint
        val credential = { mount.namespace.records.value?.credential.orEmpty() }
        val principal = { reviewPrincipal(owner) }
        val creation = ReviewCreationProvenance(mount.db, mount.db.reviewCreationDao(),
            ReviewCreationHttp(base, credential, { checkNotNull(principal()) }, allowLoopback = BuildConfig.DEBUG),
            currentScope = { reviewScope(owner) }, currentPrincipal = principal)
        val floor = AlbumFreeFloorReader(this)
        val engine = ImportEngine(owner, mount.db, mount.roomIndex,
            AndroidImportDevice(app, owner, AndroidAssetFiles(mount.mediaRoot), copies, albumCopyFiles, authority, mount.mediaRoot,
                freeBytes = albumCopyFiles::usableBytes, floorBytes = floor, encoderLease = recordingPriority.encoderLease),
            HttpImports(base, credential, principal), copyRemover = copies::remove, cameraBusy = ImportPreemptedReader(this),
            usableBytes = albumCopyFiles::usableBytes, floorBytes = floor, scratchRoot = File(app.noBackupFilesDir, "import-scratch"),
            mediaRoot = mount.mediaRoot, dispatcher = Dispatchers.IO, wallMs = System::currentTimeMillis,
            requestService = { ImportService.start(app) }, requestDrainWork = mount.enqueueDrain, changed = changed,
            // A published import lets the demo uploads waiting on it go on.
            onPublished = { demoUploadsEngines.values.forEach { appScope.launch { runDemoUploadPass(it, this) } } },
            nonce = { Crypto.randomBytes(SessionIds.NONCE_BYTES) },
            // A new job takes the review admission reserved for the channel open in talk, if any.
            resolveMiss = { creation.warm("review_import", "normal-review", null) },
            // A job paused at the service's timeout gives up the encoder seat its conversion holds.
            pauseClaim = { recordingPriority.encoderLease.revoke("import_paused") },
            quarantine = recordingPriority.encoderLease.quarantineState, conversionAllowed = mount.conversionsAllowed,
            requestPowerWork = mount.enqueueResume, reviewCreation = creation,
            published = { albumParts?.clips?.refresh() })
        mount.importsPublishOwed = engine::publishOwed
        appScope.launch { mount.conversionsAllowed.collect(KickOnPower(engine)) }
        return engine
    }

    // Recording-safe outputs: the mount's media jobs and OriginalsWorker's reconcile step turn this camera's settled
    // runs into jobs and advance them; each part yields while this phone's camera records or a start is raised.
    private fun openRecordingOutputs(mount: OriginalsMount) {
        val owner = mount.deviceId
        val floor = AlbumFreeFloorReader(this)
        val remote = HttpRecordingSafeOutputs(config.originalsEndpoint) { mount.namespace.records.value?.credential }
        val sources = RoomRecordingSafeOutputSource(owner, mount.db, mount.mediaRoot, mount.leases, remote,
            RecordingOutputsSourcesBlocked(this), albumCopyFiles::usableBytes, floor)
        val producer = AndroidRecordingOutputProducer(app, sources, recordingPriority.encoderLease, mount.mediaRoot,
            RecordingOutputsProducerBlocked(this), albumCopyFiles::usableBytes, floor)
        val engine = RecordingSafeOutputEngine(owner, mount.db, mount.db.recordingSafeOutputDao(), sources, remote, mount.roomIndex,
            mount.mediaRoot, File(app.noBackupFilesDir, "recording-scratch"), appScope, RecordingOutputsEngineBlocked(this),
            { appScope.launch { mount.uploader.askForWork() } }, producer)
        var cursor = "" to ""
        mount.recordingOutputsPublishOwed = engine::publishOwed
        mount.recordingOutputsReconcile = {
            cursor = engine.scanSettled(cursor.first, cursor.second)
            engine.foregroundStep() || engine.headlessStep()
        }
    }

    internal fun recordingOutputsBlocked(): Boolean = recordingHere() || importPreempted()

    // The host of the review media the channel's manifests name (HttpRunVoiceovers' own default).
    private val REVIEW_MEDIA_HOST = "media.app.example"

    /** A recording start revokes the encoder seat an import's conversion holds and waits until it is let go. */
    suspend fun awaitImportEncoderRelease() {
        recordingPriority.encoderLease.revoke("capture_start")
        while (recordingPriority.encoderLease.held) delay(20)
    }

    /** Imports yield while a recording start is raised or pending. */
    internal fun importPreempted(): Boolean = recordingPriority.intentPending || recordingPriority.startPending

    /** The review creation's principal: this phone under its bound account, as last authenticated. */
    private fun reviewPrincipal(owner: String): ReviewPrincipal? = account.currentAuthenticatedPrincipal(owner)?.let {
        runCatching { ReviewPrincipal(owner, it.principal.accountId, it.principal.bindingVersion, it.identityEpoch) }.getOrNull()
    }

    /** The channel open in talk (its id and generation) under [reviewPrincipal]; null while none is open. */
    private fun reviewScope(owner: String): ReviewChannelScope? {
        val principal = reviewPrincipal(owner) ?: return null
        val (channel, generation) = chat.value?.talk?.selectionAtPress() ?: return null
        return runCatching { ReviewChannelScope(principal, channel, generation, ChatStore.Epochs.selectionEpochOf(owner).get()) }.getOrNull()
    }

    /** The speech and threads principal: this phone under its bound account, once read. */
    internal fun sharedVideoPrincipal(): SpeechPrincipal? =
        chatActionPrincipal().takeIf { it.accountId.isNotEmpty() }?.let { SpeechPrincipal(it.deviceId, it.accountId, it.bindingVersion) }

    /** The video threads' lane: the channel open in talk (its id and generation) under [sharedVideoPrincipal]; null while none is open. */
    internal fun videoThreadScope(): ThreadScope? {
        val principal = sharedVideoPrincipal() ?: return null
        val (channel, generation) = chat.value?.talk?.selectionAtPress() ?: return null
        return runCatching { ThreadScope(principal.accountId, channel, generation) }.getOrNull()
    }

    /** A talk card's run as this phone's album holds it: the title given to its copy here, else the card's own. */
    fun currentRunTitle(run: ChatEnvelope.Run): String = runTitleHere(albumParts?.clips?.clips?.value.orEmpty(), run) ?: run.title.orEmpty()

    /** Whether an offline copy of a talk card's angle is on this phone. */
    fun currentRunReadable(run: ChatEnvelope.Run): Boolean = runPlayableHere(albumParts?.clips?.clips?.value.orEmpty(), run)

    /** A phone's name in the roster of the channel open in talk: its published name, else its noun. */
    fun rosterName(device: String): String = PhoneTitles.title(device, chat.value?.sync?.roster?.get(device)?.phoneName)

    /** The person a phone is set to in the channel open in talk; null when none is. */
    fun selectedPerson(device: String): String? = chat.value?.sync?.roster?.get(device)?.person?.takeIf { it.isNotBlank() }

    /** The targets selected in Settings, by profile id: what the album's target scans look for. */
    suspend fun selectedTargets(): Map<String, TargetSettings.SavedTarget> = mounted?.let { m ->
        m.targetSettings.targets(m.db.targetDao().setting(m.deviceId)).filter { it.selected }.associateBy { it.profile.profileId }
    }.orEmpty()

    /** Target scans wait at a severe thermal status or worse (as proxy work does); a failing read counts as not hot. */
    fun scanTooHot(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && runCatching {
        app.getSystemService(PowerManager::class.java)!!.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
    }.getOrDefault(false)

    /** Target scans wait while this phone's camera records. */
    fun scanFilming(): Boolean = recordingHere()

    /** The channel link of [group] that its share links extend (ShareLinkEffect); null without Talk or when the server gives none. */
    suspend fun channelInviteLink(group: String): String? =
        (chat.value?.remote?.channelLink(group) as? ChannelLinkAnswer.Value)?.url

    fun clipTrims(): ClipTrims = albumParts?.trims ?: EmptyClipTrims
    fun videoCommentsSync(): RoomVideoComments? = albumParts?.comments

    /** The video thread a Talk card asks the player to open at (openVideoThread), until the player takes it by its id. */
    val videoThreadTarget = MutableStateFlow<VideoThreadTarget?>(null)
    fun offerVideoThreadTarget(target: VideoThreadTarget) { videoThreadTarget.value = target }
    fun consumeVideoThreadTarget(id: Long) = videoThreadTarget.update { it?.takeUnless { held -> held.id == id } }
    fun library(): LibrarySync = checkNotNull(library(true)) { "album not mounted" }
    fun library(create: Boolean): LibrarySync? = albumParts?.library
    fun libraryAccountFlow(owner: String): Flow<String> = LibraryAccountFlow(account.state, owner)

    // The album's copies on this phone: one authority per mount, over the rider's album repository.
    internal fun albumAuthority(): AlbumAuthority? = albumParts?.authority
    internal val albumCopyFiles by lazy { AlbumCopyFiles(File(app.noBackupFilesDir, "album-copies")) }

    /** The media host's connections; a debug build pointed at a loopback origin reads the media host there. */
    internal fun mediaConnection(url: URL): HttpURLConnection =
        (if (BuildConfig.DEBUG && config.origin.startsWith("http://127.0.0.1:") && url.host == config.mediaHost) URL(config.origin + url.file) else url)
            .openConnection() as HttpURLConnection

    /** The copy engine the album's copy worker drains, once the mount is open. */
    fun albumEngineHeadless(): AlbumCopyEngine? = albumParts?.copies

    /** Settings > Storage: this phone's album copies, offline and on their way, newest first. */
    suspend fun offlineCopies(): List<AlbumCopyRow> = mounted?.let {
        it.db.albumDao().copiesNewestFirst(it.deviceId, AlbumCopyState.LIVE + AlbumCopyState.OFFLINE.name, 100)
    }.orEmpty()

    /** Settings > Storage's remove: deletes a copy's files and resets its row. */
    suspend fun removeOfflineCopy(key: CopyKey) = removeCopyKey(checkNotNull(albumParts) { "album not mounted" }.copies, key)

    @Volatile private var riderAlbumData: Pair<RiderAlbumRepository, RoomRiderAlbumStore>? = null
    /** Where Talk's run cards look a run up, on the lookup lane beside the album's page fetches. */
    @Volatile internal var albumRunList: HttpAlbumRunList? = null
    /** The album's run posters, once its copies are opened. */
    @Volatile internal var runPosters: video.pose.app.album.RunPosters? = null

    /** The rider's album (AlbumScreen's model) over the mount's album repository; null before the mount opens. */
    internal fun riderAlbum(parent: CoroutineScope): RiderAlbumModel? {
        val mount = mounted ?: return null
        val (repository, store) = riderAlbumData ?: return null
        return RiderAlbumModel(repository, store,
            activeExchange = { id -> mount.db.trustedPeerDao().newWorkExchange(id).first().firstOrNull() },
            savedName = { id -> albumPhoneIdentities.value[id]?.name }, parent = parent)
    }

    private fun openAlbumCopies(mount: OriginalsMount): AlbumAuthority {
        val pairing = RoomAlbumPairing(mount.db)
        val store = RoomRiderAlbumStore(mount.db)
        lateinit var authority: AlbumAuthority
        // The runs' posters, learned from the album's run list (its first page waits briefly for the first screen's),
        // fetched from the server; a run without one is made from its first parts and published while the app is in
        // front, the camera idle and the network unmetered. A poster kept here lays itself over the album's takes.
        val posters = RunPosterMaker.create(app, appScope, config.originalsEndpoint, config.mediaHost,
            { mount.namespace.records.value?.credential.orEmpty() }, active = { mounted === mount && activityVisible.value },
            quiet = { view.value.cameraIdle }, changed = { albumParts?.clips?.changed() }, allowLoopback = BuildConfig.DEBUG)
        runPosters = posters
        val repository = RiderAlbumRepository(
            identity = object : AlbumIdentityPort { override suspend fun installed() = mount.deviceId },
            // A refused page (401) seals the album's copies; a good one lifts the seal.
            list = HttpAlbumRunList(config.originalsEndpoint, { mount.namespace.records.value?.credential }, allowLoopback = BuildConfig.DEBUG,
                onAuthentication = { ok -> authority.authenticateAlbum(ok) }, onPage = { posters.learn(it.items) },
                prepareFirstPage = { posters.prepare(it.items) }),
            pairing = pairing, plans = RoomAlbumLocalPlans(mount.db, now = AndroidIntervalClock()::riderNow), store = store,
        )
        riderAlbumData = repository to store
        albumRunList = HttpAlbumRunList(config.originalsEndpoint, { mount.namespace.records.value?.credential },
            allowLoopback = BuildConfig.DEBUG, lane = HttpAlbumRunList.LOOKUP_LANE)
        // A copy made under another account than the one in force now doesn't play, unless the selected channel's walk listed its run.
        authority = AlbumAuthority(mount.deviceId, mount.db, repository, pairing, albumCopyFiles, store.process, scope = appScope,
            otherAccount = { key -> albumParts?.clips?.let { AlbumPartsCopyCheck(key, it, mount, this) } == true })
        appScope.launch { authority.start() }
        return authority
    }

    // Backup archives on this phone, read for the archive browser and player.
    internal fun backupArchive(): ArchiveReader? = mounted?.let {
        val store = BackupArchiveStore(it.db.backupArchiveDao())
        ArchiveReader(store, BackupArchiveReader(backupFiles, store))
    }

    // Settings > Backup's engine over the mount's database, made once the album mount is open; making it
    // sweeps what an interrupted job left in staging.
    private val backupEngineMade = lazy {
        val mount = checkNotNull(mounted)
        val metadata = video.pose.app.backup.BackupRoomMetadata(mount.db, mount.deviceId,
            transcriptIdentity = { speechSurfacesCache?.transcriptIdentity() },
            demoDirectory = { demoId, stamp -> checkNotNull(demoCopies(mount.deviceId)).generationDirectory(demoId, stamp) })
        val snapshot = LiveBackupSnapshotPort(metadata, VoiceoverFiles(File(app.filesDir, "voiceovers")), this,
            File(app.noBackupFilesDir, "import-scratch"), mount, mount.deviceId)
        video.pose.app.backup.BackupEngine(backupFiles, BackupArchiveStore(mount.db.backupArchiveDao()), snapshot)
            .also { appScope.launch { recoverBackup(it) } }
    }
    internal fun backupEngine(): video.pose.app.backup.BackupEngine? = mounted?.let { backupEngineMade.value }

    // Saved comparisons (the compare screen's saves) over the mount, synced with the account; each change asks
    // the shared-comparison worker for a pass.
    private val savedComparisonsMade = lazy {
        val mount = checkNotNull(mounted)
        val store = RoomSavedComparisons(mount.db.savedComparisonDao(), mount.deviceId, SavedComparisonIdentityProvider(this),
            transactions = RoomSavedComparisonTransactions(mount.db), registerIdentityInvalidator = account.store::onIdentityChanged,
            currentPrincipal = ::sharedVideoPrincipal, changed = ::requestSharedComparisonSync)
        appScope.launch { SharedComparisonWorker(this@AppGraph)(this) }
        store to SavedComparisonsSync(store, mount.deviceId, SavedComparisonIdentityProvider(this),
            HttpSavedComparisons(config.originalsEndpoint, mediaCredential))
    }
    fun savedComparisons(): SavedComparisons? = mounted?.let { savedComparisonsMade.value.first }
    fun savedComparisonsSync(): SavedComparisonsSync? = mounted?.let { savedComparisonsMade.value.second }
    suspend fun syncSavedComparisons() { savedComparisonsSync()?.sync() }
    val sharedComparisonRequests = Channel<Unit>(Channel.CONFLATED)
    fun requestSharedComparisonSync() { sharedComparisonRequests.trySend(Unit) }
    fun savedComparisonIdentity(): SavedComparisonIdentity? =
        (account.state.value as? AccountState.Bound)?.let { SavedComparisonIdentity(it.accountId, account.identityEpoch.value) }

    // Demos: the catalogue's authority is the bound account at its binding version; one upload engine per owner,
    // over the import engine (none until that is built).
    private fun demoAuthority(): DemoAuthority = chatActionPrincipal().let { DemoAuthority(it.accountId, it.bindingVersion) }
    internal val demoUploadsEngines = ConcurrentHashMap<String, DemoUploadsEngine>()
    fun demoUploads(owner: String): DemoUploadsEngine? {
        val db = mounted?.db ?: return null
        val imports = importEngineHeadless() ?: return null
        return demoUploadsEngines.getOrPut(owner) {
            DemoUploadsEngine(db.demoUploadDao(), HttpDemos(config.originalsEndpoint, mediaCredential, ::demoAuthority), imports, owner, ::demoAuthority)
        }
    }
    fun demoFromRun(): DemoFromRun = DemoFromRun(config.originalsEndpoint, mediaCredential, ::demoAuthority)

    // Demo copies, clip sources and thumbnails: one of each per owner, over the media host's originals.
    private val demoManifest by lazy { HttpDemoManifest(config.originalsEndpoint, mediaCredential, config.mediaHost) }
    private val demoReaders by lazy { OriginalDemoAssetReaders(config.mediaHost, ::mediaConnection) }
    private val demoCopiesByOwner = ConcurrentHashMap<String, DemoCopies>()
    internal fun demoCopies(owner: String): DemoCopies? {
        val db = mounted?.db ?: return null
        return demoCopiesByOwner.getOrPut(owner) {
            DemoCopies(db.demoCopyDao(), DemoManifestFetcher(demoManifest, demoReaders), owner,
                File(app.noBackupFilesDir, "demo-copies/$owner"), ::demoAuthority, thumbnailer = AndroidAlbumThumbnailer())
        }
    }
    private val demoClipSources = ConcurrentHashMap<String, DemoClipSource>()
    fun demoClipSource(owner: String): DemoClipSource? {
        val copies = demoCopies(owner) ?: return null
        return demoClipSources.getOrPut(owner) {
            DemoClipSource(copies, owner, { (account.state.value as? AccountState.Bound)?.accountId },
                LibraryDemoEdits(config.originalsEndpoint, mediaCredential, ::demoAuthority), appScope, app,
                trims = albumParts?.trims ?: EmptyClipTrims)
        }
    }
    private val demoThumbnailsByOwner = ConcurrentHashMap<String, DemoThumbnails>()
    fun demoThumbnails(owner: String): DemoThumbnails? {
        val copies = demoCopies(owner) ?: return null
        return demoThumbnailsByOwner.getOrPut(owner) {
            DemoThumbnails(File(app.noBackupFilesDir, "demo-thumbnails/$owner"), copies, demoManifest, demoReaders,
                AndroidAlbumThumbnailer(), allowed = { mounted != null })
        }
    }

    /** Counts the changes of the favourite clips' set: a new value after each favourite write. */
    fun clipFavoriteRevision(): Flow<Long> = (albumParts?.reviews?.reviews ?: flowOf(emptyMap()))
        .map { reviews -> reviews.filterValues { it.favorite }.keys }.distinctUntilChanged().withIndex().map { it.index.toLong() }

    // Media: link imports, search and the display preferences shared with the user's other devices.
    private val mediaCredential = { mounted?.namespace?.records?.value?.credential.orEmpty() }
    internal val mediaPrefs: HttpMediaPrefs by lazy { HttpMediaPrefs(config.originalsEndpoint, mediaCredential) }
    // A link import published walks the album's runs again and reloads its clips, which list the import's run.
    val linkImports: LinkImportStore by lazy {
        LinkImportStore(appScope, HttpLinkImports(config.originalsEndpoint, mediaCredential)) {
            appScope.launch { riderAlbumData?.first?.refresh(); albumParts?.clips?.refresh() }
        }
    }
    internal fun mediaSearch(): MediaSearchRemote? = mounted?.let { HttpMediaSearch(config.originalsEndpoint, mediaCredential) }
    // A search hit's lookups: the demo catalogue, the runs of the hit's channel and the runs' posters.
    internal fun demos(): video.pose.app.album.demos.DemoCatalogue? = mounted?.let { HttpDemos(config.originalsEndpoint, mediaCredential, ::demoAuthority) }
    internal fun mediaSearchRunList(group: String): video.pose.core.album.AlbumRunListPort = HttpAlbumRunList(config.originalsEndpoint, mediaCredential,
        allowLoopback = BuildConfig.DEBUG, lane = HttpAlbumRunList.LOOKUP_LANE, channel = { group })
    internal fun mediaSearchPosters(): video.pose.app.album.RunPostersRemote? = mounted?.let { runPosters?.remote }

    internal val displaySync by lazy {
        DisplayPrefsSync(appSettings, mediaPrefs, app.getSharedPreferences("pose-display-prefs", Context.MODE_PRIVATE), appScope)
    }

    // The player's captions and video docs, in the viewer's caption settings.
    val videoCaptions by lazy {
        VideoCaptionsSurface(config.originalsEndpoint, mediaCredential, appScope, appSettings.captionsOn, appSettings.captionMode,
            appSettings.captionLanguage, appSettings::setCaptionsOn, appSettings::setCaptionMode, appSettings::setCaptionLanguage, hints = flowOf())
    }

    private fun startMedia(mount: OriginalsMount) {
        appScope.launch { AccountIdFlow(account.state).collect(DisplaySyncCollector(this@AppGraph)) }
    }

    // The user's account (sign-in, devices, principal) at the media base, with this phone's credential.
    val account: AccountSession by lazy {
        AccountSession(app, HttpAccountClient(config.originalsEndpoint, { mounted?.namespace?.records?.value?.credential },
            allowLoopback = BuildConfig.DEBUG), onMerge = { merge -> mounted?.let { mergeAccountStamps(it.db, merge) } })
    }

    // Calls in the main process (the :calls process builds its own core in CallService). The
    // arbiter and the host read this phone's capture (a busy one refuses and answers a ring as
    // recording); the arbiter hands a call the viewfinder and takes it back. The call's on/off
    // reaches the ongoing notice.
    val callProcess by lazy { AndroidCallProcess(app) }
    val callHost by lazy {
        val facts = { capture?.let(::CapturePoseFacts) }
        DefaultCallHost(MediaArbiter(facts, callProcess, appScope), callProcess, appScope, facts).also { host ->
            OngoingNotice.callHeld = { host.state.value.ownsAudio }
            appScope.launch { host.state.map { it.ownsAudio }.distinctUntilChanged().collect(OngoingNoticeCollector(this@AppGraph)) }
        }
    }
    private val callsLazy = lazy {
        CallsParts(app = app, baseUrl = config.originalsEndpoint,
            credential = { mounted?.namespace?.records?.value?.credential.orEmpty() }, scope = appScope,
            appInFront = { activityVisible.value }, groupName = { g -> chat.value?.talk?.model?.value?.groups?.firstOrNull { it.id == g }?.name }, host = callHost,
            captionPrefs = appSettings.callCaptionPrefs, captionLang = { AppLanguage.lang }, exports = CallExports(this))
    }
    val calls: CallsParts by callsLazy

    /** The framing reads and trim exporter a call's shared videos are framed with, over the mount. */
    fun callExports(): Pair<ExportFrames, OwnLocalAlbumExport> {
        val mount = checkNotNull(mounted) { "not mounted" }
        val owner = mount.deviceId
        val frames = ExportFrames({ _, _ -> null }, ExportFrames.local(mount.db, owner), ExportFrames.unsent(mount.db, owner),
            heldSeq = ExportFrames.heldSeq(mount.db, owner))
        val exporter = ClipTrimExporter(app)
        return frames to ownLocalAlbumTrimExport(export = { cuts, target, frame, allowed -> exporter.export(cuts, target, frame, allowed) },
            validate = { file, us -> exporter.validate(file, us, expectAudio = false) }, allowed = { view.value.cameraIdle })
    }

    fun setCallCaptionMode(mode: CaptionMode) {
        if (callsLazy.isInitialized()) calls.captions.setMode(mode) else appSettings.callCaptionPrefs.mode = mode.key
    }

    fun setAutoDownload(policy: AutoDownload) {
        appSettings.setAutoDownload(policy)
    }

    fun leaveCallOnTaskRemoved() {
        if (callsLazy.isInitialized()) calls.controller.leave()
    }

    /** What UploadService shows and waits on: the mount's upload projection. */
    fun uploadServiceHost(): UploadServiceHost? = mounted?.uploader?.let { uploader ->
        object : UploadServiceHost {
            override val uploads = uploader.projection
        }
    }

    // The time zone, published to chat when it changed (MainActivity at start and on a zone change).
    @Volatile private var publishedZone: String? = null

    fun localeMaybeChanged() {
        val mount = mounted ?: return
        appScope.launch { publishLocale(mount) }
    }

    /** Publishes this phone's name (null: the one saved stays) and model with the record's credential. */
    suspend fun publishPhone(mount: OriginalsMount, name: String?): Boolean {
        val credential = mount.record.credential ?: return false
        return HttpChat(config.originalsEndpoint, { credential }).publishPhone(name, Build.MODEL)
    }

    suspend fun publishLocale(mount: OriginalsMount) {
        val zone = TimeZone.getDefault().id
        if (zone != publishedZone && PublishLocaleAction(mount, this)(Locale.getDefault().toLanguageTag(), zone)) publishedZone = zone
    }

    fun foregroundEntered(token: Any) = synchronized(foregroundLock) {
        foregroundTokens += token
        _activityVisible.value = true
    }

    fun foregroundStopped(token: Any) = synchronized(foregroundLock) {
        foregroundTokens -= token
        _activityVisible.value = foregroundTokens.isNotEmpty()
    }

    /** The app came back to the front: the day summaries run a hint that waited and resume. */
    fun resumed() {
        chat.value?.daySummaries?.resumed()
    }

    /** MainActivity's resume and pause: talk knows whether the app has the focus. */
    fun chatResumed(resumed: Boolean) {
        TalkService.activityResumed(resumed)
        val chat = chat.value ?: return
        if (resumed) {
            chat.onFocusGained()
            // Listening that is on resumes its foreground service once the app is in front again.
            if (appSettings.talkListen.value) chat.armListen()
        } else chat.onFocusLost()
    }

    fun recordingKeyGeneration(): Long = appSettings.recordingKeyWrites

    fun recordingKeyIntent(): RecordingKeyAction =
        if (rider.value?.view?.value?.canEnd == true) RecordingKeyAction.END else RecordingKeyAction.BEGIN

    fun openForRecordingKey(): Boolean {
        val rider = rider.value?.takeIf { it.view.value.canOpen } ?: return false
        rider.open()
        _recordingKeyStart.value = SystemClock.elapsedRealtime() + RECORDING_KEY_START_MS
        return true
    }

    // A recording key pressed while the rider's session was still opening: the Record tab replays
    // it once the run can begin, until this deadline (elapsedRealtime ms).
    private val _recordingKeyStart = MutableStateFlow<Long?>(null)
    val recordingKeyStart: StateFlow<Long?> = _recordingKeyStart.asStateFlow()
    fun recordingKeyStartSettled(deadline: Long) {
        _recordingKeyStart.compareAndSet(deadline, null)
    }

    // The Record tab's shown mode.
    @Volatile var recordModeShown: String? = null

    // Each channel's record folder, as the Record tab's folder setting keeps it.
    val recordFolders by lazy { RecordFolders(app) }

    private fun recordingKeyBackground(action: RecordingKeyAction?): Boolean {
        val rider = rider.value ?: return false
        val view = rider.view.value
        return when (action ?: recordingKeyIntent()) {
            RecordingKeyAction.BEGIN -> view.canBegin.also { if (it) rider.begin() }
            RecordingKeyAction.END -> view.canEnd.also { if (it) rider.end() }
        }
    }

    fun activityStarted(): Boolean = synchronized(foregroundLock) { foregroundTokens.isNotEmpty() }

    // The notice's Begin and End actions drive the rider's run as the recording key does.
    fun notificationRecording(begin: Boolean) {
        recordingKeyBackground(if (begin) RecordingKeyAction.BEGIN else RecordingKeyAction.END)
    }

    /** A wake on each promotion, failure and demotion of the process's foreground service (and one at once). */
    val promotions: Flow<Unit> = callbackFlow {
        val listener: (ForegroundPromotionRegistry.Event) -> Unit = { trySend(Unit) }
        ForegroundPromotionRegistry.process.addListener(listener)
        awaitClose { ForegroundPromotionRegistry.process.removeListener(listener) }
    }.onStart { emit(Unit) }

    // Camera: the capture controller once the camera path has created one.
    @Volatile internal var capture: CaptureController? = null
        private set
    fun existingCaptureController(): CaptureController? = capture
    fun existingComposition(): CameraComposition? = CameraComposition.existing()

    /** Settings > Recording's sound switch: a local camera-settings command to this phone's own camera. */
    fun setRecordSound(on: Boolean) {
        val composition = existingComposition() ?: return
        val device = mounted?.deviceId ?: return
        appScope.launch {
            val coordinator = composition.coordinator
            val reply = runCatching {
                coordinator.handle(coordinator.localSettings(on), AuthenticatedDelivery(device, DeliveryRoute.IN_PROCESS), null)
            }.getOrNull()
            _view.update { it.copy(soundUnsaved = reply?.durable != true || reply.disposition != CommandDisposition.ACCEPTED) }
        }
    }

    /** "Try again" under a camera held off for an unconfirmed state: the controller's next pass retries its recovery. */
    fun retryCameraSafety() { capture?.wake() }

    /** Whether the mount keeps the reserve a recording (with [audio] or without) needs; throws when unreadable. A full
     *  mount asks the recording room to free caches, and the camera looks again once some went. */
    fun storageReserveOk(audio: Boolean): Boolean = cameraReserve(audio).also(recordingRoom::request).ok

    private val recordingRoom by lazy { RecordingRoom(appScope, RecordingRoomFreeCaches(this)::invoke, after = { capture?.wake() }) }

    /** The Record tab's "Free up space": the recording room frees caches now, past its backoff. */
    fun freeUpSpaceForRecording() = recordingRoom.freeNow()

    /** The free space the album's copies and imports leave on the mount: what a recording with sound needs kept free. */
    fun albumFreeFloor(): Long =
        existingComposition()?.let { cameraReserve(audio = true).requiredMediaBytes } ?: StorageReservePolicy().baseBytes

    private fun cameraReserve(audio: Boolean) = StorageReserve.capture(StorageReservePolicy(),
        checkNotNull(existingComposition()).recorder.storageDemand(audio), checkNotNull(cameraStorage).observe())

    // The camera's storage probe, which its composition reads too.
    @Volatile internal var cameraStorage: MediaStorageProbe? = null
        private set

    // No part of this build holds a run's terminal state for a reader to confirm, so the stop's
    // delivery settles at once, as a timed-out delivery does.
    suspend fun terminalStateDelivered(): Boolean = true

    // The background camera: the saved switch, arming through PoseService; a CPU wake lock is held while it is armed.
    internal val availability by lazy {
        BackgroundAvailability(app, appSettings, appScope, { capture }, { PoseService.arm(app, it) }, PoseService::release).also { a ->
            val lock = ArmedWakeLock(app)
            appScope.launch { a.state.map { it.status == BackgroundAvailability.Status.ACTIVE }.distinctUntilChanged().collect { lock.set(it, "background_camera") } }
        }
    }
    fun backgroundAvailability(): BackgroundAvailability = availability
    fun setBackgroundCamera(on: Boolean) = availability.setEnabled(on)
    fun availabilityServiceLost(): Boolean = availability.serviceLost()

    // The push-to-talk keys of the talk part, once it runs.
    internal val talkKeys: TalkKeys? get() = chat.value?.talkKeys

    // The player of archived talk voice (archive browser), made on first use; leaving the archive, a busy camera and the exit stop it.
    @Volatile internal var archiveTalkPlayerCache: ArchiveTalkPlayer? = null
        private set

    internal fun archiveTalkPlayer(): ArchiveTalkPlayer = synchronized(this) {
        archiveTalkPlayerCache ?: ArchiveTalkPlayer(app, { appSettings.talkRoute.value }, appScope).also { archiveTalkPlayerCache = it }
    }

    fun stopArchivedVoice() { archiveTalkPlayerCache?.stop() }

    // The speech transcripts of talk, voiceovers and annotations over the mount's speech cache, read for this phone
    // under its bound account, made on first use; an identity change invalidates them, the exit stops them and a backup
    // reads their reader's identity.
    @Volatile internal var speechSurfacesCache: SpeechSurfaces? = null
        private set

    internal fun speechSurfaces(): SpeechSurfaces? = mounted?.let { mount ->
        synchronized(this) {
            speechSurfacesCache ?: run {
                lateinit var surfaces: SpeechSurfaces
                val remote = HttpSpeechTranscripts(config.originalsEndpoint, mediaCredential, { surfaces.currentLifetime() },
                    currentPrincipal = ::sharedVideoPrincipal)
                // A transcript asked again (a mark's voice note's Re-transcribe) is reserved under the principal the server confirms.
                surfaces = SpeechSurfaces({ (account.state.value as? AccountState.Bound)?.accountId }, { mount.deviceId },
                    { account.identityEpoch.value }, mount.db.speechCacheDao(), remote, appScope,
                    requests = SpeechRecognitionRequests(mount.db.speechRecognitionRequestDao(), { surfaces.currentLifetime() }, remote))
                account.store.onIdentityChanged(surfaces::onIdentityChanged)
                surfaces.also { speechSurfacesCache = it }
            }
        }
    }

    // The translations of the talk messages the conversation shows, into the caption language, while Settings turns them on.
    internal val talkTranslations: TalkTranslationsController by lazy {
        TalkTranslationsController(HttpTalkTranslations(config.originalsEndpoint, mediaCredential), appScope, appSettings.talkTranslate) {
            translationTarget(appSettings.captionLanguage.value)
        }
    }

    // The translations of the voice-overs' words the player shows, into the caption language, while Settings turns them on.
    internal val voiceoverTranslations: VoiceoverTranslationsController by lazy {
        VoiceoverTranslationsController(HttpVoiceoverTranslations(config.originalsEndpoint, mediaCredential), appScope) {
            translationTarget(appSettings.captionLanguage.value).takeIf { appSettings.voiceoverTranslate.value }
        }
    }

    // Best-effort prefetch after the first drawn frame of each start.
    private val launchPrefetch = LaunchPrefetch(LaunchPrefetchClock)
    fun prefetchAfterFrame(token: Any) {
        val session = System.identityHashCode(token).toLong()
        appScope.launch { launchPrefetch.run(session, ::activityStarted, prefetchSteps(token, session)) }
    }

    /** The library of every channel this phone belongs to, the selected one first, then the newest demos' covers, then each channel's newest history. */
    private suspend fun prefetchSteps(token: Any, session: Long): List<suspend () -> Unit> {
        val mount = mounted ?: return emptyList()
        val principal = chatActionPrincipal().accountId
        val selected = chat.value?.selectedGroup().orEmpty()
        val groups = GroupFencesLoader(mount).load().sortedWith(GroupFenceOrder(selected)).map { it.groupId }
        return listOf({ PrefetchLibraryGroups(this, groups, mount, principal, token, session).run() },
            { PrefetchDemoThumbnails(this, mount).run() },
            { chat.value?.let { c -> (((c.remote as? PhoneLearningRemote)?.inner ?: c.remote) as? HttpChat)?.let { PrefetchHistoryTask(c, groups, it, this, mount, principal, token, session).run() } } })
    }

    // Headless imports: the engine over the mount, once the album parts are open.
    fun importEngineHeadless(): ImportEngine? = albumParts?.imports
    fun importServiceHost(): ImportServiceHost? = importEngineHeadless()

    /** The import pipeline the album's import rows hand picked videos to; null before the mount opens. */
    fun imports(): ImportPipeline? = importEngineHeadless()

    /** The entry status; each field is set by the part that owns it. */
    data class EntryView(
        val deviceId: String? = null,
        val storage: String = "Storage not checked yet",
        val storageError: String? = null,
        val enrollment: String = "Waiting for enrollment",
        val setup: Setup = Setup.WAITING_ENROLLMENT,
        val fault: Fault? = null,
        val probe: String? = null,
        val failure: String? = null,
        val uploadReason: String? = null,
        val uploadDeviceId: String? = null,
        val uploadVerifiedBytes: Long = 0,
        val retrying: String? = null,
        val pendingOriginals: Long? = null,
        val attentionOriginals: Long? = null,
        val originalsPaused: Boolean = false,
        val networkAvailable: Boolean = false,
        val realtimeConnected: Boolean = false,
        val localLinked: Boolean = false,
        val syncStatusLine: String = "up to date",
        val captureAttached: Boolean = false,
        val cameraIdle: Boolean = true,
        val soundUnsaved: Boolean = false,
        val recordingAvailable: Boolean = false,
        val statusLines: List<String> = emptyList(),
        val background: BackgroundAvailability.State =
            BackgroundAvailability.State(enabled = false, inactive = BackgroundAvailability.Inactive.OFF),
        val camera: CameraStatus? = null,
    )

    /** The camera's execution as the service notice, settings and status read it. */
    data class CameraStatus(
        val executionId: Long,
        val sensorPhase: SensorPhase,
        val probe: SensorProbe,
        val sound: CaptureController.Sound? = null,
        val failure: String? = null,
    )

    enum class Setup { READY, CREDENTIAL_REFUSED, ENROLLMENT_BLOCKED, WAITING_ENROLLMENT }

    enum class Fault { STORAGE, UPLOADS }

    /** The members a start was admitted for, by short id. */
    data class StartMembers(val executionId: Long, val members: List<String>)

    /** The leases an exit holds until it is admitted. */
    class ExitHoldings {
        var admitted = false
        var cameraToken: Long? = null
        var riderToken: Long? = null
        var talkSealToken: Long? = null
    }

    /** Quitting waits while a voiceover has not settled. */
    class ExitVoiceoverBusy : IllegalStateException("voiceover not settled")

    /** Seals talk for an exit. */
    interface ExitTalkSeal {
        suspend fun begin(): Long

        suspend fun awaitSettled(token: Long, timeoutMs: Long): Boolean

        fun end(token: Long)
    }

    companion object {
        private const val RECORDING_KEY_START_MS = 10_000L

        fun shortId(id: String): String = id.take(8)

        /** The Wi-Fi Aware peers: the long-term key of each paired Android peer whose key unwraps. */
        suspend fun peers(dao: TrustedPeerDao, keys: RoomV2PeerKeys): Map<String, ByteArray> =
            dao.transportPeers().filter { it.peerPlatform == "android" }
                .mapNotNull { row -> keys.ltk(row.peerDeviceId)?.let { row.peerDeviceId to it } }
                .toMap()

        // The texts of the recording notice (PoseService compares them to pick icon and actions).
        val NOTIFICATION_STARTING get() = t("Starting camera", "正在启动相机")
        val NOTIFICATION_STOPPING get() = t("Stopping camera", "正在停止相机")
        val NOTIFICATION_STOPPED get() = t("Camera stopped", "相机已停止")
        val NOTIFICATION_RECORDING get() = t("Recording", "正在录制")
        val NOTIFICATION_ENABLING get() = t("Turning on background camera", "正在开启后台相机")
        val NOTIFICATION_AVAILABLE get() = t("Background camera ready", "后台相机已就绪")
        val NOTIFICATION_AVAILABLE_WAITING get() = t("Background camera ready · waiting for connection", "后台相机已就绪 · 等待连接")
        val NOTIFICATION_STATE_UNKNOWN get() = t("Camera state unknown", "相机状态未知")
        val NOTIFICATION_PROBLEM get() = t("Camera problem", "相机出现问题")
        val NOTIFICATION_STOP_UNSAVED get() = t("The last recording may not be saved", "上一段录制可能未保存")
        val NOTIFICATION_STOP_UNCONFIRMED get() = t("Stop not confirmed yet", "尚未确认停止")
        val NOTIFICATION_RUN_STARTING get() = t("Recording is starting", "录制即将开始")
        val NOTIFICATION_RUN_RECORDING get() = t("Recording · camera confirmed", "录制中 · 相机已确认")
        val NOTIFICATION_RUN_STOPPING get() = t("Ending recording", "正在结束录制")
        val NOTIFICATION_RUN_UNCONFIRMED get() = t("Recording · not confirmed yet", "录制中 · 尚未确认")
        val NOTIFICATION_REQUEST_ENDED get() = t("Camera request ended", "相机请求已结束")
        val NOTIFICATION_NOT_IN_USE get() = t("Camera not in use", "相机未在使用")
    }
}
