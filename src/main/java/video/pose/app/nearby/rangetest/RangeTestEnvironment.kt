package video.pose.app.nearby.rangetest

import android.content.Context
import android.os.BatteryManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

const val RUN_STOP_MS = 3_000L

/** Note shown on a tile whose peer turned out to be a paired phone. */
const val PAIRED_CAPTION = "对方是已配对手机，先解除配对再测 / The beacon is a paired phone: unpair first"

fun carrierLabel(carrier: String): String = when (carrier) {
  "wifi" -> "热点"
  "ble" -> "蓝牙"
  "ble_coded" -> "蓝牙Coded"
  "ble_1m" -> "蓝牙1M"
  else -> carrier
}

/**
 * Integer percent, truncated: 3 missed of 40 pings gives 7, not 7.5. No pings gives 0.
 */
fun RangeLog.CarrierTick.toTile() = RangeTile(
  carrier = carrier, label = carrierLabel(carrier), state = state,
  note = PAIRED_CAPTION.takeIf { why == "paired peer" || why == "paired phone" },
  rssiAdv = rssiAdv, rssiConn = rssiConn, rssiPeer = rssiPeer,
  rttP50 = RangeStats.percentiles(rttMs, 50),
  rttMax = rttMs.maxOrNull(), deadlinePct = if (pings > 0) pingDeadline * 100 / pings else 0,
  downBps = RangeStats.rateBps(downBytes, downMs), upBps = RangeStats.rateBps(upBytes, upMs),
  samples = samples,
)

/** Replaces the tile of the tick's carrier with one built from the tick. */
fun MutableStateFlow<List<RangeTile>>.merge(tick: RangeLog.CarrierTick) =
  update { tiles -> tiles.filterNot { it.carrier == tick.carrier } + tick.toTile() }

fun connectingTiles(carriers: List<String>) = carriers.map {
  RangeTile(
    carrier = it,
    label = carrierLabel(it),
    state = "connecting",
  )
}

/** Logs the battery level every [intervalMs] while the scope is active. */
internal fun CoroutineScope.batteryLoop(
  context: Context,
  log: RangeLog,
  intervalMs: Long = 5 * 60_000L,
): Job = launch {
  while (isActive) {
    // The wait comes first, so the first reading is logged one interval after start.
    delay(intervalMs)
    batteryPercent(context)?.let(log::battery)
  }
}

/**
 * A failed lookup or a reading outside 0..100 gives null, and no battery line is logged.
 */
internal fun batteryPercent(context: Context): Int? = try {
  (context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
    ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    ?.takeIf { it in 0..100 }
} catch (_: Throwable) {
  null
}

/** Logs every network event with the current band; a "changed" event that leaves the Wi-Fi facts
 *  as they were is skipped. */
internal fun WifiNetworkWatch.logInto(context: Context, log: RangeLog) {
  var last: Pair<String, WifiFacts>? = null
  start { what ->
    val facts = WifiFacts.probe(context)
    val seen = what to facts
    synchronized(this) {
      // Only "changed" events are deduplicated; any other event is logged even when the facts
      // match the last one, and it still becomes the new baseline.
      if (what == "changed" && last?.second == facts) return@start
      last = seen
    }
    log.net(what, facts.band, facts.frequencyMhz)
  }
}

/** Retires every link, then cancels and joins every worker, each step bounded by [timeoutMs].
 *  True only if all links retired, all jobs finished and no link reports a cleanup failure. */
suspend fun stopWorkers(links: Collection<RangeLink>, jobs: Collection<Job>, timeoutMs: Long): Boolean {
  // Retire all links concurrently so one hung link doesn't hold up the others.
  val retirements = links.map { link ->
    RangeCleanup.scope.async { try { link.retire(); true } catch (_: Exception) { false } }
  }
  // A timeout yields null, which counts as failed, and so does a link whose retire threw. With the
  // join below, a stop can take up to twice timeoutMs.
  val retired = (withTimeoutOrNull(timeoutMs) { retirements.awaitAll().all { it } } ?: false)
  // Then cancel the workers and wait for them to finish.
  jobs.forEach { it.cancel() }
  // A join that outlasts the timeout gives null, so "== true" turns it into false.
  val joined = withTimeoutOrNull(timeoutMs) {
    jobs.joinAll()
    true
  } == true
  // A link whose cleanup failed also fails the stop.
  val confirmed = links.all { it.cleanupFailure == null }
  return retired && joined && confirmed
}
