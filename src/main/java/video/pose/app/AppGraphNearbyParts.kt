package video.pose.app

import android.os.SystemClock
import android.util.Log
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import video.pose.app.nearby.aware.ProductionAwareControlAttachment
import video.pose.core.interval.DeliveryRoute
import video.pose.core.log.EventLog
import video.pose.app.log.AndroidEventSink
import video.pose.core.nearby.AwareAdvertiser
import video.pose.core.util.Clock
import video.pose.app.album.nearby.NearbyAlbumServer
import video.pose.app.album.nearby.NearbyAlbumSource
import video.pose.app.album.nearby.NearbyServeLocks
import video.pose.app.album.nearby.RoomCameraMediaFacts
import video.pose.app.control.ProductionControlBindings
import video.pose.app.interval.JournalRowChecks
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.nearby.aware.WifiAwareLink
import video.pose.app.nearby.lan.LanFallbackCarrier
import video.pose.app.nearby.lan.LanLink
import video.pose.app.nearby.lan.LanService
import video.pose.core.interval.IntervalExecution
import video.pose.core.media.CameraRunSelector
import video.pose.core.nearby.AwareDiscovery

/**
 * The nearby album link of this phone: as a camera it serves its album to paired riders over the LAN
 * listener; as a rider its source reads paired cameras' albums through the carrier (Wi-Fi Aware first, else LAN).
 */
internal fun AppGraph.buildNearbyParts(mount: OriginalsMount, bindings: ProductionControlBindings): AppGraph.NearbyParts {
    val dao = mount.db.trustedPeerDao()
    val ltk: suspend (String) -> ByteArray? = { bindings.peers.ltk(it) }
    val exchange: suspend (String) -> String? = { dao.transportExchange(it).first().firstOrNull() }
    val report: (String) -> Unit = { nearbyTrace(it) }
    val locks = NearbyServeLocks(NearbyServeLocks.platform(app), appScope, report = report)
    val riderLocks = NearbyServeLocks(NearbyServeLocks.rider(app), appScope, report = report)
    // A peer is admitted by its pairing key and exchange at the handshake; the server asks nothing more of it.
    val server = NearbyAlbumServer(mount.deviceId, ltk, exchange, decision = { true }, report,
        execution = { key ->
            mount.db.cameraJournalDao().interval(mount.deviceId, key.sessionId, key.runId)?.let { row ->
                runCatching { JournalRowChecks.json.decodeFromString(IntervalExecution.serializer(), row.payloadJson) }.getOrNull()
            }
        },
        selector = CameraRunSelector(RoomCameraMediaFacts(mount.db, mount.mediaRoot)),
        read = { asset -> File(mount.mediaRoot, asset.relativePath).takeIf { it.isFile }?.readBytes() },
        recording = { recordingHere() }, nowMs = SystemClock::elapsedRealtime,
        active = { locks.touch("serve") }, ended = { locks.releaseSoon("served") })
    lateinit var source: NearbyAlbumSource
    val wanted = { source.wanting || pairedAndroid }
    val link = WifiAwareLink(app, appScope, { mount.deviceId }, AwareDiscovery.SERVICE_NAME, wanted)
    val lan = LanLink(app, appScope, mount.deviceId, { stream -> appScope.launch { server.serve(stream) } }, wanted, report,
        LanService.ALBUM)
    val carrier = LanFallbackCarrier(link::openStream, link::release, lan::openStream,
        awareUnavailable = { link.status.value.reason }, awareBudgetMs = LanFallbackCarrier.AWARE_STAGE_MS,
        lanBudgetMs = LanFallbackCarrier.LAN_STAGE_MS, secondCarrierUsable = { lan.available }, report = report)
    source = NearbyAlbumSource(mount.deviceId, ltk, exchange, open = carrier::open, release = carrier::release,
        visible = { activityVisible.value }, scope = appScope, nowMs = SystemClock::elapsedRealtime, mediaHost = config.mediaHost,
        demandChanged = { lan.poke("demand"); link.poke("demand") }, report = report,
        engaged = { on -> carrier.engaged(on); if (on) riderLocks.touch("engaged") else riderLocks.releaseSoon("idle") },
        lanUsable = { lan.available }, onStreamFailed = carrier::streamFailed)
    // Wi-Fi Aware: the rider side finds paired cameras' adverts and dials them; the camera side answers and serves the
    // album, or the control link, on each attached stream.
    val clock = object : Clock { override fun nowMillis() = System.currentTimeMillis() }
    val control = ProductionAwareControlAttachment(mount.deviceId, dao, bindings.local, appScope, clock,
        EventLog(mount.deviceId, clock, AndroidEventSink(ring) { report("event=control ${it.type}") }),
        admitted = { bindings.localHandler(DeliveryRoute.WIFI_AWARE) != null },
        handler = { checkNotNull(bindings.localHandler(DeliveryRoute.WIFI_AWARE)) }, open = carrier::open,
        linked = { bindings.localAttached(it) }, report = report)
    link.rider = NearbyRiderSide(dao, bindings.peers, ltk, carrier, source, control, appScope, this, lan)
    link.camera = NearbyCameraSide(AwareAdvertiser(System::currentTimeMillis), dao, bindings.peers, control,
        Executors.newSingleThreadExecutor().asCoroutineDispatcher(), server, locks)
    link.start()
    lan.start()
    // A phone paired as a camera keeps both links wanted (pairedAndroid), so its paired riders reach its album.
    appScope.launch { PeerWatchLoop(mount, this@buildNearbyParts, Ref.ObjectRef<WifiAwareLink>().apply { element = link }, lan, dao, bindings.peers).run() }
    return AppGraph.NearbyParts(link, lan, source, server, locks, riderLocks)
}

/** One line of the nearby trace. */
internal fun nearbyLog(line: String) { Log.i("PoseNearby", line) }
