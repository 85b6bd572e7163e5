package video.pose.app.nearby.rangetest

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.nearby.ble.BleChatRadio
import video.pose.app.nearby.ble.L2capListener

/**
 * Beacon side of a range test: scans for probes, listens for inbound BLE (L2CAP) and Wi-Fi links
 * and serves each of them through [beacon].
 *
 * On stop: [stop] is the cleanup counterpart to [start]. [serving] holds every inbound-served job,
 * and [live] holds the same links, so [stop] closes the links before waiting for their workers.
 * Links are kept as objects, never keyed by peer address.
 */
internal class BeaconRangeRun(
  private val context: Context,
  private val scope: CoroutineScope,
  private val log: RangeLog,
  private val shortId: String,
  runId: ByteArray,
  paired: Set<String>,
  abort: () -> String?,
) : RangeTestController.RangeRun {
  private val radio = BleChatRadio(context)
  private val capabilities = radio.capabilities()
  private val beacon =
    RangeBeacon(
      log,
      RangeWire.decodeHello(
        RangeWire.hello(
          2,
          RangeWire.capsOf(capabilities.codedPhy, capabilities.extendedAdvertising, capabilities.phy2m, capabilities.l2cap),
          true,
          runId,
          shortId,
        )
      )!!,
      paired = paired,
      abort = abort,
      onTick = { tick -> _tiles.merge(tick) },
    )
  /**
   * Declared after beacon, whose onStatus lambda reads it only when called, so that lambda must
   * not run during beacon's construction.
   */
  private val _tiles = MutableStateFlow(connectingTiles(listOf("ble", "wifi")))
  // "on air" while running; null once the radio confirmed its stop, otherwise "stop unconfirmed".
  @Volatile private var radioState: String? = "on air"
  // Everything that has to be released by [stop]; entries still unresolved afterwards are logged.
  private val ledger = RangeLedger()

  /** Jobs serving inbound links; [stop] waits for them after closing [live]. */
  private val serving: MutableSet<Job> = ConcurrentHashMap.newKeySet()

  /**
   * Every link that may hold an open socket, by object identity.
   *
   * [closeServed] closes a link and takes it out of this set, so a finished worker removes itself
   * and [stop] only has to close what is still open.
   */
  private val live: MutableSet<RangeLink> = ConcurrentHashMap.newKeySet()
  private var listener: L2capListener? = null
  private var wifiServer: WifiRangeServer? = null
  private var jobs: List<Job> = emptyList()
  private val watch = WifiNetworkWatch(context)
  @Volatile private var stopping = false
  /** Recent role-2 sightings from the scan; they supply the RSSI reported for BLE links. */
  private val probeSightings = RangeSightings(SystemRangeClock::elapsedMs)
  private fun probeRssi(): Int? = probeSightings.rssi(2, beacon.probeShortId)
  private val scanLines = ScanThrottle()

  /**
   * Run one inbound-served link and keep it cancellable from [stop]. The cleanup handler is armed
   * synchronously; the peer exchange itself begins on [scope] with [CoroutineStart.ATOMIC], so
   * cancelling a not-yet-dispatched job still executes the local close before completion.
   */
  private fun serve(link: RangeLink) {
    // Registered first, so even a link closed straight away is checked for a cleanup failure.
    ledger.register("served ${link.carrier}") { link.cleanupFailure }
    // Added to live before the stopping check, so a stop racing this call still finds and closes
    // the link even if its job never reaches serving.
    live.add(link)
    // Once stop has begun, no peer exchange starts; the link is only closed.
    if (stopping) {
      scope.launch(NonCancellable) { closeServed(link) }
      return
    }
    val job = scope.launch(start = CoroutineStart.ATOMIC) {
      try {
        beacon.serve(link)
      } finally {
        withContext(NonCancellable) { closeServed(link) }
      }
    }
    serving += job
    // Added before the removal handler is armed; an already finished job runs the handler at once
    // and still leaves the set.
    job.invokeOnCompletion { serving -= job }
  }

  private suspend fun closeServed(link: RangeLink) {
    // A failing close is swallowed so the link still leaves live.
    runCatching { link.close() }
    live.remove(link)
  }


  override val tiles: StateFlow<List<RangeTile>> = _tiles

  override fun start() {
    // Only role-2 sightings are recorded and logged (throttled).
    radio.onSighting = { sighting ->
      if (sighting.role == 2) {
        probeSightings.record(sighting)
        if (scanLines.admit(System.currentTimeMillis())) log.scan("ble", sighting.primaryPhy, sighting.rssi)
      }
    }
    radio.onError = { why -> log.radioError(why) }
    // Unresolved until stopAll confirms, which sets radioState to null.
    ledger.register("radio") { radioState ?: radio.cleanupUnconfirmed }
    // A scan that cannot start is logged; the run goes on.
    if (!radio.startScan()) log.radioError(radio.scanError ?: "scan unavailable")

    val jobs = mutableListOf<Job>()
    jobs += scope.batteryLoop(context, log)

    // L2CAP: advertise the PSM, serve inbound connections.
    if (capabilities.l2cap) {
      val opened = L2capListener(
        context,
        onAccepted = { stream ->
          serve(StreamRangeLink("ble", stream, scope, snapshotProvider = { LinkSnapshot("up", probeRssi()) }))
        },
      )
      listener = opened
      // Reads opened, not the field, which stop clears.
      ledger.register("listener") { opened.cleanupFailure ?: "listening".takeIf { opened.isListening } }
      // The PSM is only advertised once the listener is actually up.
      if (opened.start(scope)) {
        val psm = opened.psm
        if (psm == null || !radio.startAdvertising(1, shortId, psm)) {
          log.radioError(radio.unavailableReason ?: "advertising unavailable")
        }
        jobs += scope.launch {
          // Polls once a second; when the listener stops on its own the advertisement is
          // withdrawn, but a cancelled loop leaves that to stopAll in stop.
          do {
            if (!isActive) return@launch
            delay(1_000L)
          } while (opened.isListening)
          radio.stopAdvertising()
          log.linkFailure("ble", opened.lastError ?: "listener ended")
        }
      } else {
        log.linkFailure("ble", opened.lastError ?: "listener unavailable")
      }
    } else {
      log.linkFailure("ble", "L2CAP needs Android 10+")
    }
    // Wi-Fi: a server whose inbound links are served the same way.
    val server = WifiRangeServer()
    ledger.register("wifi server") { server.cleanupFailure ?: "listening".takeIf { server.listening.isNotEmpty() } }
    if (!server.start(scope, { link -> serve(link) })) log.linkFailure("wifi", server.lastError ?: "server unavailable")

    log.listen(psm = listener?.psm, wifiAddresses = server.listening)
    wifiServer = server
    watch.logInto(context, log)
    this.jobs = jobs
  }

  override suspend fun stop(): Boolean = withContext(NonCancellable) {
    // Set before anything is closed, so links arriving from here on are closed by serve instead of
    // served.
    stopping = true
    jobs.forEach { it.cancel() }
    jobs = emptyList()

    // Snapshots taken before the fields are cleared, so the stop calls below reach the started
    // instances.
    val bleListener = listener
    val servers = wifiServer
    // Each step has its own 3_000 ms bound; one slow release does not use up the others' time.
    val bleReleased = RangeCleanup.bounded(3_000L) {
      bleListener?.stop()
      // A missing listener counts as released; otherwise it must have stopped listening without a
      // cleanup failure.
      bleListener == null || (!bleListener.isListening && bleListener.cleanupFailure == null)
    }
    val wifiReleased = RangeCleanup.bounded(3_000L) { servers?.stop(); servers == null || servers.cleanupFailure == null }
    wifiServer = null
    listener = null

    // Close every live link, then wait for the served work to drain.
    val workersDrained = stopWorkers(live.toList(), serving.toList(), 3_000L)

    val network = RangeCleanup.bounded(3_000L) { watch.stop(); true }
    val radios = RangeCleanup.bounded(3_000L) {
      radio.stopAll().also { radioState = if (it) null else "stop unconfirmed" }
    }
    val stillRunning = ledger.unresolved()
    if (stillRunning.isNotEmpty()) log.cleanup(stillRunning)
    // True only when every step succeeded and nothing in the ledger is left unresolved.
    bleReleased && wifiReleased && workersDrained && network && radios && stillRunning.isEmpty()
  }
}
