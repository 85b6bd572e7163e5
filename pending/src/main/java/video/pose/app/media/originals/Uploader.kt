package video.pose.app.media.originals

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import video.pose.core.cloud.OriginalTransferConfig
import video.pose.core.cloud.OriginalUploadOutcome

class Uploader(
  private val rows: UploadRows,
  private val upload: suspend (String) -> OriginalUploadOutcome,
  private val credentials: UploadCredentials,
  private val network: Flow<Boolean>,
  private val scope: CoroutineScope,
  private val maxConcurrent: Int = OriginalTransferConfig().maxConcurrent,
  /** How many jobs must fail before the uploader doubts the link itself. */
  private val linkDoubtAfter: Int = minOf(LINK_DOUBT_ROWS, maxConcurrent),
  private val requestDrainWork: suspend () -> Unit = {},
  private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
  private val log: (String) -> Unit = {},
  /** Whether the app is foreground-active. */
  private val active: Flow<Boolean> = flowOf(false),
  /** Called when the uploader has no more work to do. */
  private val onIdle: () -> Unit = {},
  /** Whether bulk uploading is currently allowed. */
  private val bulkAllowed: StateFlow<Boolean> = MutableStateFlow(true),
  private val requestResumeWork: suspend () -> Unit = {},
) {
  companion object {
    const val LOG_TAG = "PoseUpload"
    const val WIFI_OR_CHARGING = "wifi_or_charging"
    const val PAUSED = "paused"
    /** How often progress is logged. */
    const val LOG_EVERY_MS = 5_000L
    /** First and largest retry delay after a cloud failure. */
    const val RETRY_FIRST_MS = 2_000L
    /**
     * 30,000 ms is fifteen times the 2,000 ms first delay.
     */
    const val RETRY_MAX_MS = 30_000L
    /** First and largest enroll retry delay. */
    const val ENROLL_FIRST_MS = 5_000L
    /**
     * 300,000 ms is five minutes, sixty times the 5,000 ms first enroll delay.
     */
    const val ENROLL_MAX_MS = 300_000L
    /** First and largest delay for rejected rows. */
    const val REJECTED_FIRST_MS = 3_600_000L
    /**
     * 24 * 60 * 60_000 ms is 86,400,000 ms, one day; the first delay is one hour.
     */
    const val REJECTED_MAX_MS = 24 * 60 * 60_000L
    /** Upper bound for the link-doubt threshold. */
    const val LINK_DOUBT_ROWS = 2
    /** Page size for reading rows that need attention. */
    private const val ATTENTION_PAGE = 256
    /** Failed tries before an upload counts as stalled. */
    const val STALLED_TRIES = 5
  }

  // With the defaults, Phase("starting") is unsettled and has no reason.
  private class Phase(
    val name: String,
    val reason: String? = null,
    val settled: Boolean = false,
  )

  /** Jobs the uploader will (re)try. */
  private val _runnable = MutableStateFlow(0L)
  private val _needsAttention = MutableStateFlow(0L)
  private val _verified = MutableStateFlow(0L)
  private val projected = MutableStateFlow<UploadSnapshot?>(null)
  private val phase = MutableStateFlow(Phase("starting"))
  /** Reason while uploads are stalled, else null. */
  private val stalled = MutableStateFlow<String?>(null)
  // Begins as START so a recheck is owed on the first pass without any caller asking.
  private val recheckOwed = MutableStateFlow(Recheck.START)

  private enum class Recheck { NONE, START, PERIODIC, ASKED }

  // Conflated, so only the latest signal is kept: wakes sent while the loop is busy add up to at
  // most one pending wake.
  private val wake = Channel<Unit>(Channel.CONFLATED)
  private val networkBack = AtomicBoolean(false)
  private val workOwed = AtomicBoolean(false)
  private val resumeOwed = AtomicBoolean(false)
  // Guards start(). Nothing shown resets it, so an instance cannot be started twice.
  private val started = AtomicBoolean(false)

  val runnable: StateFlow<Long> = _runnable.asStateFlow()
  /** Jobs that need the user's attention. */
  val needsAttention: StateFlow<Long> = _needsAttention.asStateFlow()
  val verified: StateFlow<Long> = _verified.asStateFlow()
  val projection: StateFlow<UploadSnapshot?> = projected.asStateFlow()

  /** Starts every background loop, at most once per instance. */
  fun start() {
    // compareAndSet lets only the first caller launch the loops, even when start() races on
    // several threads; every later call returns with nothing launched.
    if (!started.compareAndSet(false, true)) return
    scope.launch { watchPolicy() }
    scope.launch { project() }
    scope.launch { report() }
    scope.launch { watchNetwork() }
    scope.launch { loop() }
  }

  /** Marks a recheck as asked for and wakes the loop; does not wait for it. */
  fun recheck() {
    recheckOwed.value = Recheck.ASKED
    // Setting the flag before sending means a loop woken by this send can already read ASKED;
    // trySend on a conflated channel never suspends.
    wake.trySend(Unit)
  }

  /** Reads the current counts and access and builds a snapshot from them. */
  suspend fun snapshot(): UploadSnapshot =
    snapshot(
      counts = rows.counts.first(),
      access = credentials.access.first(),
      retrying = stalled.value,
      mayUpload = bulkAllowed.value,
    )

}
