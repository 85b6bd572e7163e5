/*
 * Mounts one process-wide originals namespace. It admits a stored identity record, opens that
 * namespace's Room database and media root, and wires an upload graph in which the Uploader runs
 * asset uploads through a transfer engine built on first use. Device state reaches that graph
 * through StateFlows: default-network availability, and a Wi-Fi-or-charging flow that is turned
 * into TransferConditions and then into the uploadsAllowed and conversionsAllowed gates. The
 * companion opens either the proof or the production layout under a lock, caches the single
 * instance, and builds the WorkManager requests for periodic recovery, delayed drains and
 * constraint-gated resumes. After construction, start must run to register periodic work and start
 * the uploader and stream-veto delivery; configure freezes an origin first and then starts.
 */
package video.pose.app.media.originals

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.concurrent.futures.await
import androidx.room.Room
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.BuildConfig
import video.pose.app.ProductionEntryConfig
import video.pose.app.album.AccountStamps
import video.pose.app.album.CameraRetention
import video.pose.app.album.HttpAlbumLifecycle
import video.pose.app.album.ManagedFileEviction
import video.pose.app.chat.ChatPullWorker
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration
import video.pose.app.media.AndroidOriginalSourceReader
import video.pose.app.media.AndroidSha256
import video.pose.app.media.CosOriginalObjectStore
import video.pose.app.media.DirectorySync
import video.pose.app.media.LeasedMedia
import video.pose.app.media.LeasedOriginalSourceReader
import video.pose.app.media.ManagedMediaLeases
import video.pose.app.media.OsDirectorySync
import video.pose.app.media.OwnedMediaPath
import video.pose.app.media.RoomLeaseEligibility
import video.pose.app.media.RoomMediaIndex
import video.pose.app.media.RoomOriginalTransferStore
import video.pose.app.service.PoseBattery
import video.pose.app.target.TargetSettings
import video.pose.core.cloud.BatchingOriginalsBackend
import video.pose.core.cloud.GrantObjectStore
import video.pose.core.cloud.HttpOriginalsBackend
import video.pose.core.cloud.OriginalTransferConfig
import video.pose.core.cloud.OriginalTransferEngine
import video.pose.core.cloud.StreamTimingVetoTransport
import video.pose.core.media.MediaIndexStore
import video.pose.core.media.StreamTimingStore
import video.pose.core.cloud.OriginalUploadTrace

/** Process-wide mount of an originals namespace with its database, media root and upload graph. */
class OriginalsMount private constructor(
    internal val context: Context,
    val namespace: OriginalsNamespace,
    initial: OriginalsRecord,
    val layout: Layout,
    private val registerPeriodic: suspend () -> Unit,
    internal val enqueueDrain: suspend () -> Unit,
    internal val enqueueResume: suspend () -> Unit,
    val wifiOrCharging: StateFlow<Boolean>,
) {
    /**
     * Copied from the admitted record in init and never re-read, so it stays fixed even if the
     * stored record later changes.
     */
    val deviceId: String
    /** Identity observed at admission; a missing origin may be frozen later. */
    private val admittedIdentity: OriginalsRecord
    /**
     * Sits in the layout's media folder under the app's external files directory, or under the
     * internal files directory when there is no external one.
     */
    val mediaRoot: File
    /**
     * Opened once in init and closed only by closeForTest; upload rows, the transfer store, the
     * stream-veto store and retention all share it.
     */
    internal val db: PoseV2Database
    val roomIndex: RoomMediaIndex
    val leases: ManagedMediaLeases
    internal val media: LeasedMedia
    /**
     * The SupervisorJob keeps a failed child from cancelling its siblings, so the state flows and
     * delivery loops in this scope fail independently.
     */
    private val scope: CoroutineScope
    val access: OriginalsAccess
    private val transferConfig: OriginalTransferConfig
    /**
     * Starts false and is handed to the Uploader as its active flag; the mount itself never writes
     * it, so callers own its value.
     */
    val activeScope: MutableStateFlow<Boolean>
    val network: StateFlow<Boolean>
    /**
     * Null while wifiOrCharging is false; otherwise holds the conditions computed from battery
     * state, transcode target, the transcode-on-battery setting and capture pressure.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val transferConditions: StateFlow<TransferConditions?>
    /**
     * True whenever transferConditions is null, so the Wi-Fi-or-charging gate restricts uploads
     * only once conditions exist.
     */
    val uploadsAllowed: StateFlow<Boolean>
    val conversionsAllowed: StateFlow<Boolean>
    /**
     * Null when the record had no origin at construction; because it is assigned once, configuring
     * an origin later does not create it for this mount.
     */
    private val retention: CameraRetention?
    val uploader: Uploader
    val index: MediaIndexStore
    val streamVetoes: StreamTimingVetoTransport
    val timingFacts: StreamTimingStore
    /** Invoked after each media-jobs pass to publish owed imports. */
    @Volatile var importsPublishOwed: (() -> Unit)? = null
    /** Invoked after each media-jobs pass to publish owed recording outputs. */
    @Volatile var recordingOutputsPublishOwed: (() -> Unit)? = null
    /** Optional recording-output reconciliation hook. */
    @Volatile var recordingOutputsReconcile: (suspend () -> Boolean)? = null
    /** Receives upload progress per stream: bytes and duration in milliseconds. */
    @Volatile var uploadBytesSeen: ((String, Long, Long) -> Unit)? = null
    /** Awaited before object-store transfers; a no-op until one is installed. */
    @Volatile var yieldToControl: suspend () -> Unit = { }
    /**
     * Holds "unregistered" until start tries registration, then "registered", "failed:timeout" or
     * "failed:" plus the exception's simple class name; status reports it, and start retries while
     * it is not "registered".
     */
    var periodicWork = "unregistered"
        private set

    /** Current record; fails if its identity or configuration drifted from the admitted one. */
    val record: OriginalsRecord
        get() {
            // Prefers the namespace's publication snapshot and falls back to loading from storage;
            // checkNotNull throws IllegalStateException when neither yields a record.
            val current = namespace.publicationSnapshot().record ?: checkNotNull(namespace.load())
            check(current.deviceId == admittedIdentity.deviceId &&
                current.kind == admittedIdentity.kind &&
                current.publicSpkiBase64 == admittedIdentity.publicSpkiBase64 &&
                current.privatePkcs8Base64 == admittedIdentity.privatePkcs8Base64 &&
                current.controlProtocol == admittedIdentity.controlProtocol &&
                (admittedIdentity.origin == null || current.origin == admittedIdentity.origin)) {
                "mounted identity or configuration changed"
            }
            // Every read repeats the lookup and the comparison, so status, grantConnection and the
            // retention credential see the latest stored record or the drift failure.
            return current
        }

    /**
     * Built on first access with this mount, so it is never created unless something asks for it.
     */
    val targetSettings: TargetSettings by lazy { TargetSettings(context, this) }

    /**
     * Constructed on the first upload, when the Uploader's upload lambda runs. It reads
     * record.origin at that point, so it throws IllegalStateException if no origin has been frozen
     * yet, and it keeps the origin it saw for the life of the mount.
     */
    private val engine: OriginalTransferEngine by lazy {
        // The endpoint is the origin with "/media/v4" appended; the credential lambda reads the
        // namespace's current records on each use and throws when no credential is enrolled.
        val httpBackend = HttpOriginalsBackend(checkNotNull(record.origin) + "/media/v4",
            deviceId, credential = { namespace.records.value?.credential ?: error("no credential") })
        // The same HTTP backend is passed as both arguments of the batching backend. Both object
        // stores go through ControlFirstObjectStore with a lambda that reads yieldToControl at
        // call time, so a hook installed later still applies.
        OriginalTransferEngine(
            owner = deviceId, store = RoomOriginalTransferStore(db),
            backend = BatchingOriginalsBackend(httpBackend, httpBackend,
                trace = { kind, size, batched -> runCatching { Log.i("PoseUpload",
                    "uploadBatch kind=$kind n=$size route=${if (batched) "batch" else "fallback"}") } }),
            objects = ControlFirstObjectStore(CosOriginalObjectStore(context,
                trace = { t -> runCatching { Log.i("PoseUpload",
                    "uploadCos bytes=${t.bytes} queueMs=${t.queueMs} requestMs=${t.requestMs}" +
                        " outcome=${t.outcome}") } }),
                trace = { t -> runCatching { Log.i("PoseUpload",
                    "uploadBody bytes=${t.bytes} controlWaitMs=${t.controlWaitMs} putCallMs=${t.putCallMs}" +
                        " outcome=${t.outcome}") } }, yieldToControl = { yieldToControl() }),
            files = LeasedOriginalSourceReader(media, AndroidOriginalSourceReader(mediaRoot)),
            sha256 = AndroidSha256(), nowEpochMs = { System.currentTimeMillis() }, config = transferConfig,
            timing = roomIndex,
            trace = { t -> runCatching { Log.i("PoseUpload", uploadLine(t)) } },
            onBytes = { stream, bytes, elapsedMs -> uploadBytesSeen?.invoke(stream, bytes, elapsedMs) },
            grantObjects = ControlFirstObjectStore(GrantObjectStore(open = ::grantConnection), yieldToControl = { yieldToControl() }))
    }

    /** A grant's PUT; a debug build pointed at a loopback origin sends it to that origin, whose store names the grant's host. */
    private fun grantConnection(url: String): HttpURLConnection {
        // Reading record here re-runs the identity check, so a drifted record makes every grant
        // PUT throw.
        val origin = record.origin
        val target = if (BuildConfig.DEBUG && origin != null && origin.startsWith("http://127.0.0.1:")) URL(origin + URL(url).file) else URL(url)
        return target.openConnection() as HttpURLConnection
    }

    /**
     * Order matters: deviceId, admittedIdentity and namespace must be set before record is read
     * for retention, and db and roomIndex must exist before leases, the uploader and the veto
     * stores use them. The engine stays lazy, so nothing network-bound is built here.
     */
    init {
        deviceId = initial.deviceId
        // The whole initial record is kept so the record getter can compare against it field by
        // field.
        admittedIdentity = initial
        // createRoot receives the resolved directory through also, before any lease or reader uses
        // the path.
        mediaRoot = File(context.getExternalFilesDir(null) ?: context.filesDir, layout.media).also(
            OwnedMediaPath::createRoot)
        val databasePath = context.getDatabasePath(layout.database)
        // Before Room opens anything, the database file and its -wal, -shm and -journal siblings
        // must each be absent or a regular, non-symlink file; otherwise construction throws
        // IllegalStateException and no mount is cached.
        DB_ARTIFACTS.forEach { suffix ->
            val artifact = File("${databasePath.path}$suffix").toPath()
            check(!Files.exists(artifact, LinkOption.NOFOLLOW_LINKS) ||
                (!Files.isSymbolicLink(artifact) && Files.isRegularFile(artifact, LinkOption.NOFOLLOW_LINKS)))
            { "database artifact is not a regular owned file" }
        }
        // Registers the schema migrations and two open callbacks, and reports every SQL statement
        // to PoseBattery.dbQuery.
        db = Room.databaseBuilder(context, PoseV2Database::class.java, layout.database).addMigrations(
            *PoseV2Database.MIGRATIONS).addCallback(SettlementGeneration.CALLBACK).addCallback(
            AccountStamps.CALLBACK).setQueryCallback(Dispatchers.Unconfined) { sql, _ ->
            PoseBattery.dbQuery(sql) }.build()
        roomIndex = RoomMediaIndex(db)
        // The eligibility lambda reads the cached INSTANCE's database when there is one and this
        // mount's otherwise, so it also works during construction, before INSTANCE is assigned.
        leases = ManagedMediaLeases.forRoot(mediaRoot, RoomLeaseEligibility {
            (INSTANCE ?: this).db })
        media = LeasedMedia(leases)
        // Runs on the IO dispatcher and is cancelled only by closeForTest, so the flows and loops
        // started in it otherwise last for the life of the process.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        access = OriginalsAccess(namespace, OriginalsEnrollment(namespace),
            File(context.filesDir, layout.record))
        // Its maxConcurrent value also caps the Uploader's concurrency below.
        transferConfig = OriginalTransferConfig(16, 6, false)
        activeScope = MutableStateFlow(false)
        // Starts collecting at once and stays subscribed to the connectivity callback while scope
        // is alive.
        network = networkAvailable(context, scope)
        // transformLatest cancels the previous inner collection on every change of wifiOrCharging.
        // False emits null and stops; true follows the transcode-on-battery setting and recomputes
        // conditions on each of its emissions, with a fresh battery and capture-pressure snapshot
        // each time. The eager seed computes conditions now only when wifiOrCharging is already
        // true.
        transferConditions = wifiOrCharging.transformLatest { onWifi ->
            if (!onWifi) { emit(null); return@transformLatest }
            val sources = TargetSettings(context, this@OriginalsMount).sources
            emitAll(sources.transcodeOnBattery.map { onBattery ->
                TargetPolicy.conditions(PoseBattery.batteryState(context), sources.transcodeTarget,
                    onBattery, CapturePressure.snapshot()) })
        }.stateIn(scope, SharingStarted.Eagerly,
            if (wifiOrCharging.value) TransferPolicy.conditionsNow(context) else null)
        // A null condition allows uploads. The seed applies the same rule, because a null let
        // result is not false, so when wifiOrCharging starts false the initial value is true.
        uploadsAllowed = transferConditions.map { it == null || TransferPolicy.uploadAllowed(true, it) }
            .stateIn(scope, SharingStarted.Eagerly,
                transferConditions.value?.let { TransferPolicy.uploadAllowed(true, it) } != false)
        // Conversions follow the same rule: null conditions allow them, and only a false result
        // from conversionAllowed blocks them.
        conversionsAllowed = transferConditions.map { it == null || TransferPolicy.conversionAllowed(true, it) }
            .stateIn(scope, SharingStarted.Eagerly,
                transferConditions.value?.let { TransferPolicy.conversionAllowed(true, it) } != false)
        // The lifecycle client's credential lambda throws IllegalStateException when the current
        // record has no credential.
        retention = record.origin?.let { CameraRetention(deviceId, db,
            HttpAlbumLifecycle("$it/media/v4") { checkNotNull(record.credential) }, scope,
            ManagedFileEviction(leases) { path ->
                val file = OwnedMediaPath.resolve(mediaRoot, path)
                file.delete() || !file.exists() }) }
        // The upload lambda is the first thing that touches engine, so the engine is built only
        // when an upload is attempted. Each media-jobs pass runs the retention check when
        // retention exists, then the imports hook, then the recording-outputs hook, and skips any
        // hook that is unset. Warm-up and probe are each bounded to ten seconds, and withTimeout
        // throws TimeoutCancellationException when either runs longer.
        uploader = Uploader(credentials = access, network = network, scope = scope,
            rows = RoomUploadRows(db, deviceId), upload = { assetId -> engine.upload(assetId) },
            maxConcurrent = transferConfig.maxConcurrent, active = activeScope,
            requestDrainWork = enqueueDrain, requestResumeWork = enqueueResume,
            runMediaJobs = {
                retention?.check()
                importsPublishOwed?.invoke()
                recordingOutputsPublishOwed?.invoke()
            },
            bulkAllowed = uploadsAllowed,
            proveRepair = {
                withTimeout(10_000L) { UploadVerification.uploaderWarmup(this@OriginalsMount) }
            },
            neutralize = {
                withTimeout(10_000L) { UploadVerification.uploaderProbe(this@OriginalsMount) }
            },
            nowMs = { System.currentTimeMillis() },
            log = { line -> runCatching { Log.i("PoseUpload", line) } })
        index = roomIndex
        // Delivery is gated by access readiness and the network flow, shares the IO scope, and
        // reads origin and credential on each use, throwing when either is missing at that point.
        streamVetoes = StreamTimingVetoDelivery.create(
            store = RoomStreamTimingVetoStore(db, roomIndex),
            origin = { checkNotNull(record.origin) },
            credential = { namespace.records.value?.credential ?: error("no credential") },
            ready = StreamTimingVetoDelivery.ready(access.access), network = network,
            scope = scope, nowMs = { System.currentTimeMillis() },
        )
        // Wraps roomIndex together with the delivery's kick function, which links the timing store
        // to veto delivery.
        timingFacts = VetoKickingTimingStore(roomIndex, streamVetoes::kick)
    }

    suspend fun start() {
        // Registration runs only when an origin exists and no earlier attempt succeeded, so a
        // mount without an origin skips it and a failed attempt is retried on the next start.
        if (withContext(Dispatchers.IO) { record.origin } != null && periodicWork != "registered") {
            periodicWork = try {
                // withTimeoutOrNull turns an overrun of REGISTER_BUDGET_MS into null, which
                // becomes "failed:timeout" instead of an exception.
                withTimeoutOrNull(REGISTER_BUDGET_MS) {
                    registerPeriodic()
                    "registered"
                } ?: "failed:timeout"
            } catch (error: CancellationException) {
                // Caller cancellation is rethrown so it is not recorded as a registration failure;
                // any other exception only sets periodicWork, and start carries on.
                throw error
            } catch (error: Exception) {
                "failed:${error.javaClass.simpleName}"
            }
        }
        // The uploader and veto delivery are started on every call, whether or not registration
        // succeeded.
        uploader.start()
        streamVetoes.start()
        // Best-effort removal of the retired target-processing tree.
        withContext(Dispatchers.IO) {
            File(context.filesDir, "target-processing").let { if (it.exists()) it.deleteRecursively() }
        }
    }

    /** Freezes the canonical origin into the namespace, then starts the mount. */
    suspend fun configure(origin: String) {
        // The origin is parsed into canonical form before anything is frozen.
        val canonical = OriginalsOrigin.parse(origin)
        // freezeOrigin runs on the IO dispatcher; afterwards record.origin is non-null, so the
        // start below attempts periodic registration.
        withContext(Dispatchers.IO) { namespace.freezeOrigin(canonical) }
        start()
    }

    suspend fun repairCredential(credential: String) {
        // Delegates to OriginalsAccess, which was built with the namespace and the record file
        // under layout.record in filesDir.
        access.repair(credential)
    }

    fun status(): Map<String, Any?> {
        // When reading record throws, for example on identity drift, status falls back to
        // deviceId, the exception's class name, the database name and periodicWork.
        val loaded = try { record } catch (error: Exception) {
            return mapOf("deviceId" to deviceId, "record" to "unavailable:${error.javaClass.simpleName}",
                "db" to layout.database, "periodicWork" to periodicWork)
        }
        // enrolled is true when the record holds a credential; runnable, needsAttention and
        // verified are the uploader's current flow values, and streamVetoes is the current status
        // line or null.
        return mapOf("deviceId" to loaded.deviceId, "kind" to loaded.kind, "origin" to loaded.origin,
            "enrolled" to (loaded.credential != null), "enrollmentBlocked" to loaded.enrollmentBlocked,
            "db" to layout.database, "periodicWork" to periodicWork, "runnable" to uploader.runnable.value,
            "needsAttention" to uploader.needsAttention.value,
            "verified" to uploader.verified.value, "streamVetoes" to streamVetoes.status.value?.line)
    }

    /**
     * database is the Room file name, media is a folder under the external or internal files
     * directory, and record is a folder under the internal files directory.
     */
    data class Layout(val database: String, val media: String, val record: String) {
        companion object {
            /**
             * The proof layout reuses the companion's DB_NAME, MEDIA_DIR and RECORD_DIR constants.
             */
            val PROOF = Layout(DB_NAME, MEDIA_DIR, RECORD_DIR)
            /**
             * Its record folder name is the same literal that openProduction passes to the
             * namespace.
             */
            val PRODUCTION = Layout("pose-production-v3.db", "media-production-v3",
                "production-originals-v3")
        }
    }

    companion object {
        const val DB_NAME = "pose-v2-originals-mount.db"
        const val MEDIA_DIR = "media-v2-originals-mount"
        const val RECORD_DIR = "originals-mount"
        /**
         * Default unique-work name; the drain and resume names are derived from it.
         */
        const val WORK_NAME = "pose.originals.upload"
        const val PERIOD_MINUTES = 15L
        /** Time allowed for registering the periodic worker during start. */
        const val REGISTER_BUDGET_MS = 10_000L
        const val SLICE_MS = 300_000L
        const val VETO_SLICE_MS = 15_000L
        const val RESUME_TAG = "pose.originals.resume"
        const val DRAIN_TAG = "pose.originals.drain"
        @Volatile private var INSTANCE: OriginalsMount? = null
        /**
         * The empty suffix is the main database file; the others are the SQLite write-ahead log,
         * shared-memory and rollback journal files.
         */
        private val DB_ARTIFACTS = listOf("", "-wal", "-shm", "-journal")

        /** True when the layout's database or media bytes already exist. */
        internal fun dataExists(
            context: Context,
            layout: Layout = Layout.PROOF,
        ) = DB_ARTIFACTS.any { File("${context.getDatabasePath(layout.database).path}$it").present() } ||
            File(context.getExternalFilesDir(null) ?: context.filesDir, layout.media).let { media ->
                try {
                    // Attributes are read without following links, so a symlinked media path is
                    // seen as a link. A missing path gives false, and any other read error counts
                    // as existing.
                    val attributes = Files.readAttributes(media.toPath(), BasicFileAttributes::class.java,
                        LinkOption.NOFOLLOW_LINKS)
                    // The media path counts as data when it is a link, is not a directory, or is a
                    // non-empty directory; a null from media.list() throws and is also treated as
                    // existing.
                    attributes.isSymbolicLink || !attributes.isDirectory ||
                        checkNotNull(media.list()).isNotEmpty()
                } catch (_: NoSuchFileException) { false } catch (_: Exception) { true }
            }

        /**
         * Checks existence without following symlinks, so a dangling link counts as present, and
         * any read error other than NoSuchFileException counts as present too.
         */
        private fun File.present() = try {
            Files.readAttributes(toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            true
        } catch (_: NoSuchFileException) { false } catch (_: Exception) { true }

        fun open(
            context: Context,
            debugBuild: Boolean = BuildConfig.DEBUG,
            directorySync: DirectorySync = OsDirectorySync,
            registerPeriodic: (suspend (Context) -> Unit)? = null,
            enqueueDrain: (suspend (Context) -> Unit)? = null,
            wifiOrCharging: StateFlow<Boolean> = MutableStateFlow(false),
            enqueueResume: (suspend (Context) -> Unit)? = null,
        ): OriginalsMount? {
            // A build the eligibility check rejects gets null, and nothing is mounted or cached.
            if (!OriginalsEligibility.buildPermits(debugBuild)) {
                return null
            }
            // Lock-free fast path; a cached production mount makes check throw
            // IllegalStateException instead of being returned.
            INSTANCE?.let { mounted ->
                check(mounted.layout == Layout.PROOF) { "another originals namespace is mounted" }
                return mounted
            }
            return synchronized(this) {
                // Checked again under the lock, because another thread may have mounted between
                // the fast path and taking the lock.
                INSTANCE?.let { mounted ->
                    check(mounted.layout == Layout.PROOF) { "another originals namespace is mounted" }
                    mounted
                } ?: run {
                // The mount keeps the application context, not the caller's.
                val applicationContext = context.applicationContext
                val namespace = OriginalsNamespace(File(applicationContext.filesDir, RECORD_DIR),
                    directorySync)
                // Admission receives dataExists for the proof layout as a lambda, so the check
                // runs only if admit calls it.
                val record = namespace.admit(dataExists = { dataExists(applicationContext) })
                // A record kind this build may not mount returns null without caching anything, so
                // a later open admits again.
                if (OriginalsEligibility.recordPermits(record.kind, debugBuild)) {
                    // Each injected hook defaults to the companion's enqueue function, called with
                    // the default WORK_NAME.
                    val register: suspend (Context) -> Unit =
                        registerPeriodic ?: { c -> this@Companion.enqueuePeriodic(c) }
                    val drain: suspend (Context) -> Unit =
                        enqueueDrain ?: { c -> this@Companion.enqueueDrain(c) }
                    val resume: suspend (Context) -> Unit =
                        enqueueResume ?: { c -> this@Companion.enqueueResume(c) }
                    OriginalsMount(
                        applicationContext, namespace, record, Layout.PROOF,
                        { register(applicationContext) },
                        { drain(applicationContext) },
                        { resume(applicationContext) },
                        wifiOrCharging).also { INSTANCE = it }
                } else null
                }
            }
        }

        /** Mounts the production layout for the configured origin. */
        fun openProduction(
            context: Context,
            config: ProductionEntryConfig,
            createIdentityAllowed: Boolean = false,
            directorySync: DirectorySync = OsDirectorySync,
            registerPeriodic: (suspend (Context) -> Unit)? = null,
            enqueueDrain: (suspend (Context) -> Unit)? = null,
            wifiOrCharging: StateFlow<Boolean> = MutableStateFlow(false),
            enqueueResume: (suspend (Context) -> Unit)? = null,
        ): OriginalsMount? = synchronized(this) {
            // A cached mount is returned only when it uses the production layout and the same
            // origin; a proof mount or another origin throws, and reading record there can also
            // throw on drift.
            INSTANCE?.let { mounted ->
                check(mounted.layout == Layout.PRODUCTION && mounted.record.origin == config.origin) {
                    "another namespace or origin is mounted"
                }
                return mounted
            }
            val applicationContext = context.applicationContext
            val namespace = OriginalsNamespace(File(applicationContext.filesDir,
                "production-originals-v3"), directorySync, production = true)
            // Loading the stored record first lets a device that is not allowed to create an
            // identity return null before admit runs.
            val existing = namespace.load()
            // Example: with no stored record, createIdentityAllowed false and no production
            // database or media, this returns null.
            if (existing == null && !createIdentityAllowed && !dataExists(applicationContext,
                    Layout.PRODUCTION)) return null
            val reconciled = namespace.admit("production-originals-v3", createIdentityAllowed) {
                dataExists(applicationContext, Layout.PRODUCTION) }
            // A stored origin must equal the configured one; a null origin passes here and is
            // decided on the next line.
            check(reconciled.origin == null || reconciled.origin == config.origin) { "production origin mismatch" }
            // With no origin yet, only a caller allowed to create an identity goes on.
            if (reconciled.origin == null && !createIdentityAllowed) return null
            // The record returned by freezeOrigin becomes the admitted identity that the record
            // getter compares against.
            val record = namespace.freezeOrigin(config.origin)
            val register: suspend (Context) -> Unit =
                registerPeriodic ?: { c -> this@Companion.enqueuePeriodic(c) }
            val drain: suspend (Context) -> Unit =
                enqueueDrain ?: { c -> this@Companion.enqueueDrain(c) }
            val resume: suspend (Context) -> Unit =
                enqueueResume ?: { c -> this@Companion.enqueueResume(c) }
            OriginalsMount(applicationContext, namespace, record, Layout.PRODUCTION,
                { register(applicationContext) },
                { drain(applicationContext) },
                { resume(applicationContext) },
                wifiOrCharging).also { INSTANCE = it }
        }

        internal fun closeForTest() = synchronized(this) {
            // Cancelling the scope stops the connectivity callback, the condition flows and
            // anything launched in it before the database is closed.
            INSTANCE?.scope?.cancel()
            INSTANCE?.db?.close()
            INSTANCE = null
        }

        /**
         * Repeats every PERIOD_MINUTES (15) minutes and runs only with a connected network.
         */
        fun periodicRequest(): PeriodicWorkRequest =
            PeriodicWorkRequestBuilder<PeriodicRecoveryWorker>(PERIOD_MINUTES, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                ).build()

        /**
         * Uses the same network constraint, with no tag, delay or custom backoff.
         */
        internal fun recoveryRequest(): OneTimeWorkRequest = OneTimeWorkRequestBuilder<OriginalsWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()

        /**
         * Runs DRAIN_DELAY_SECONDS (10) seconds after being enqueued and retries with linear
         * backoff in steps of the same length, so retries come roughly 10, 20 and 30 seconds
         * apart.
         */
        fun drainRequest(): OneTimeWorkRequest = OneTimeWorkRequestBuilder<OriginalsWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag(DRAIN_TAG)
            .setInitialDelay(DRAIN_DELAY_SECONDS, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.LINEAR, DRAIN_DELAY_SECONDS, TimeUnit.SECONDS)
            .build()

        /**
         * UPDATE keeps an existing periodic schedule under this name and updates its request
         * instead of cancelling it.
         */
        internal suspend fun enqueuePeriodic(context: Context, name: String = WORK_NAME) {
            val workManager = WorkManager.getInstance(context)
            workManager.enqueueUniquePeriodicWork(
                name, ExistingPeriodicWorkPolicy.UPDATE,
                periodicRequest(),
            ).result.await()
            // Only the production periodic name goes on to the legacy step; the default WORK_NAME
            // and every other name return here.
            if (name != "pose.production.v3.originals") return
            // A still-running legacy chat-pull worker is re-armed through ChatPullWorker,
            // then the legacy unique work is cancelled.
            if (workManager.getWorkInfosForUniqueWorkFlow("pose-chat-pull").first().any { !it.state.isFinished })
                // The legacy work infos are read once through first(); any unfinished entry
                // triggers a fresh pull request, and the legacy name is cancelled in either case.
                ChatPullWorker.enqueuePull(context)
            workManager.cancelUniqueWork("pose-chat-pull").result.await()
        }

        internal suspend fun enqueueDrain(context: Context, name: String = WORK_NAME) {
            // APPEND_OR_REPLACE chains a new drain after an unfinished one under the same name,
            // and replaces a chain whose last work failed or was cancelled, so drain requests
            // queue up instead of being dropped.
            WorkManager.getInstance(context).enqueueUniqueWork(drainName(name),
                ExistingWorkPolicy.APPEND_OR_REPLACE, drainRequest()).result.await()
        }

        /**
         * Example: the default name gives "pose.originals.upload.drain".
         */
        fun drainName(periodicName: String) = "$periodicName.drain"

        /** Enqueues one resume request per constraint branch, keeping any already queued. */
        internal suspend fun enqueueResume(context: Context, name: String = WORK_NAME) = resumeRequests()
            .forEach { (branch, request) ->
                WorkManager.getInstance(context).enqueueUniqueWork(resumeName(name, branch), ExistingWorkPolicy.KEEP,
                    request).result.await()
            }

        /**
         * Example: the default name and the branch "charging" give
         * "pose.originals.upload.resume.charging".
         */
        fun resumeName(periodicName: String, branch: String) = "$periodicName.resume.$branch"

        /**
         * One branch needs an unmetered network and the other a connected network while charging.
         * Under KEEP each branch name holds at most one pending request, and both requests carry
         * the drain and resume tags and back off exponentially from 30 seconds.
         */
        fun resumeRequests(): List<Pair<String, OneTimeWorkRequest>> = listOf(
            "unmetered" to Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build(),
            "charging" to Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(true).build(),
        ).map { (branch, constraints) ->
            branch to OneTimeWorkRequestBuilder<OriginalsWorker>().setConstraints(constraints).addTag(DRAIN_TAG)
                .addTag(RESUME_TAG).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30_000, TimeUnit.MILLISECONDS)
                .build()
        }

        /**
         * Serves as both the initial delay and the linear backoff step of drainRequest.
         */
        const val DRAIN_DELAY_SECONDS = 10L

        /** Default-network availability, seeded with the current snapshot (true when it cannot be read). */
        private fun networkAvailable(context: Context, scope: CoroutineScope): StateFlow<Boolean> {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            // The seed reflects whether a default network is active at this moment, read before
            // any callback arrives.
            val initial = runCatching { connectivity?.activeNetwork != null }.getOrDefault(true)
            // Because sharing is Eagerly, the callback is registered at construction and stays
            // registered until scope is cancelled, when awaitClose unregisters it.
            return callbackFlow {
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: android.net.Network) = queue(true)
                    override fun onLost(network: android.net.Network) = queue(false)
                    // A capability change reports whether the network currently has the INTERNET
                    // capability, so a network can be available and still be reported as false.
                    override fun onCapabilitiesChanged(
                        network: android.net.Network,
                        networkCapabilities: android.net.NetworkCapabilities,
                    ) = queue(
                        networkCapabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    )

                    // trySend does not suspend inside the callback; its result is ignored, so a
                    // value is dropped if the channel cannot take it.
                    private fun queue(value: Boolean) {
                        trySend(value)
                    }
                }
                // Follows only the system default network, not every network.
                connectivity?.registerDefaultNetworkCallback(callback)
                awaitClose { connectivity?.unregisterNetworkCallback(callback) }
            }.stateIn(scope, SharingStarted.Eagerly, initial)
        }
    }
}

/**
 * The log line for a terminal upload outcome, with per-stage times and peak resident bytes.
 */
fun uploadLine(t: OriginalUploadTrace): String = "upload kind=${t.trackKind ?: "-"} " +
    "part=${t.partSequence ?: "init"} bytes=${t.bytes} outcome=${t.outcome} inFlight=${t.inFlight} " +
    // Per-stage elapsed times.
    "lookupMs=${t.lookupMs} registerMs=${t.registerMs} verifyBeforeMs=${t.verifyBeforeMs} " +
    "readMs=${t.readMs} scopeMs=${t.scopeMs} sha256Ms=${t.sha256Ms} crc64Ms=${t.crc64Ms} " +
    "bodyWaitMs=${t.bodyWaitMs} putCallMs=${t.putCallMs} putMs=${t.putMs} " +
    "verifyAfterMs=${t.verifyAfterMs} totalMs=${t.totalMs} peakResidentBytes=${t.peakResidentBytes}"
