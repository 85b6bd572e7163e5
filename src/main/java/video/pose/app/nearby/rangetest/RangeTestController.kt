/*
 * Runs one range test as a state machine exposed through state: ChooseRole, then Preparing, then
 * either Refused or Running, then Stopping and Done. start claims the busy flag and launches
 * acquireAndRun, which gets a lease from the gate, opens the log, builds the run through
 * Environment, mirrors its tiles, starts it and watches the lease for revocation. Once a lease is
 * granted, every ending goes through finish, which the ending mutex and the ended flag limit to
 * one pass per start. finish stops the run, closes the log, releases the lease, publishes Done and
 * clears busy. dispose cancels any preparation, finishes an open run and then cancels the scope.
 */
package video.pose.app.nearby.rangetest

import kotlinx.coroutines.flow.first
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * RangeTestController drives one range test: recording protection, radio
 * run, log file, and cleanup.
 */
class RangeTestController(
    private val gate: RangeTestGate,
    private val environment: Environment,
    private val conditions: RangeConditionState = RangeConditionState(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    /* Cleanup must not wait forever behind a hung radio stop. */
    private val finishTimeoutMs: Long = RUN_FINISH_MS,
) {
  companion object {
    /**
     * Default for finishTimeoutMs; a run whose stop takes longer is reported to the lease as
     * incomplete.
     */
    const val RUN_FINISH_MS = 25_000L

    /* Directory for the run logs under the given external files directory. */
    fun logRoot(externalFilesDir: File): File = File(externalFilesDir, "range-test")
  }

  data class Capabilities(
      val api: Int,
      val codedPhy: Boolean,
      val extendedAdvertising: Boolean,
      val phy2m: Boolean,
      val l2cap: Boolean,
      val maxAdvLen: Int,
      val wifi: Boolean,
  ) {
    /**
     * Pairs four labels with codedPhy, extendedAdvertising, l2cap and wifi, so only codedPhy true
     * gives "Coded PHY ✓" followed by three "✗" entries; api, phy2m and maxAdvLen are left out.
     */
    fun summary(): String =
        listOf("Coded PHY", "扩展广播", "L2CAP", "Wi-Fi 已连接")
            .zip(listOf(codedPhy, extendedAdvertising, l2cap, wifi))
            .joinToString(" · ") { (n, ok) -> "$n ${if (ok) "✓" else "✗"}" }
  }

  interface RangeRun {
    val tiles: StateFlow<List<RangeTile>>

    fun start()

    /**
     * The returned Boolean becomes the complete flag that finish passes to lease.release.
     */
    suspend fun stop(): Boolean
  }

  /* Radio session and log factory used by the controller. */
  interface Environment {
    fun capabilities(): Capabilities

    /* null means the evidence file is unavailable; do not start radios. */
    fun openLog(
        role: RangeLog.Role,
        capabilities: Capabilities,
        blePhy: RangeBlePhy,
    ): RangeLog?

    /* Construct only; start() is called separately once the run is stored. */
    fun run(
        role: RangeLog.Role,
        log: RangeLog,
        lease: RangeTestGate.Lease,
        scope: CoroutineScope,
        conditions: RangeConditionState,
        blePhy: RangeBlePhy,
    ): RangeRun
  }

  sealed class State {
    object ChooseRole : State()

    data class Preparing(
        val role: RangeLog.Role,
    ) : State()

    data class Refused(
        val refusal: RangeTestGate.Refusal,
    ) : State()

    data class Running(
        val role: RangeLog.Role,
        val marker: Int,
        val pocket: Boolean,
    ) : State()

    data class Stopping(
        val role: RangeLog.Role,
    ) : State()

    data class Done(
        val role: RangeLog.Role,
        val fileName: String?,
        val reason: String?,
        val cleanup: RangeTestGate.Cleanup?,
    ) : State()
  }

  /**
   * SupervisorJob keeps one failing child, such as the tile mirror, from cancelling the others;
   * the handler records the class name of any uncaught failure.
   */
  private val scope = CoroutineScope(SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, e ->
    lastFailure = e.javaClass.simpleName
  })

  private val _state = MutableStateFlow<State>(State.ChooseRole)
  val state = _state.asStateFlow()

  internal val _tiles = MutableStateFlow<List<RangeTile>>(emptyList())
  val tiles = _tiles.asStateFlow()

  /**
   * Set from start until Refused or finish, so a second start during a run is ignored.
   */
  private val busy = AtomicBoolean(false)
  private val disposed = AtomicBoolean(false)
  private val ending = Mutex()

  @Volatile private var run: RangeRun? = null
  @Volatile private var lease: RangeTestGate.Lease? = null
  @Volatile private var preparation: Job? = null
  @Volatile private var tileMirror: Job? = null
  @Volatile private var revokeWatch: Job? = null
  @Volatile internal var log: RangeLog? = null
  /**
   * Reset by start and set inside the ending lock, so finish does its work once per start.
   */
  @Volatile private var ended = false
  private var role: RangeLog.Role = RangeLog.Role.PROBE

  @Volatile var lastFailure: String? = null
    internal set

  /* — start —————————————————————————————————————————————————————
   *
   * Only a granted lease is stored; a refused or failed gate check ends here.
   */
  fun start(role: RangeLog.Role, blePhy: RangeBlePhy = RangeBlePhy.ONE_M) {
    if (disposed.get() || !busy.compareAndSet(false, true)) return
    this.role = role
    // Without this reset, finish would return at once for every run after the first.
    ended = false
    _state.value = State.Preparing(role)
    preparation = scope.launch { acquireAndRun(role, blePhy) }
  }

  private suspend fun acquireAndRun(role: RangeLog.Role, blePhy: RangeBlePhy) {
    val l =
        when (val admission = try {
          gate.acquire()
        } catch (ce: CancellationException) {
          throw ce
        } catch (e: Exception) {
          RangeTestGate.Admission.Refused(
              RangeTestGate.Refusal(
                  "gate_failed",
                  "录制保护检查失败：${e.javaClass.simpleName}",
                  "Recording protection check failed: ${e.javaClass.simpleName}"))
        }) {
          is RangeTestGate.Admission.Refused -> {
            _state.value = State.Refused(admission.refusal)
            // No lease exists here, so finish never runs and busy has to be cleared directly.
            busy.set(false)
            return
          }

          is RangeTestGate.Admission.Granted -> admission.lease
        }
    // Stored first so that finish and dispose can release the lease even when the log or the
    // radios fail afterward.
    lease = l

    try {
      val caps = environment.capabilities()
      val l2 =
          runCatching { environment.openLog(role, caps, blePhy) }.getOrNull()
              ?: run {
                // No run exists yet, so finish releases the lease with complete = true.
                finish("log_unavailable")
                return
              }
      log = l2

      val r =
          try {
            environment.run(role, l2, l, scope, conditions, blePhy)
          } catch (e: Exception) {
            finish("radios_unavailable: ${e.javaClass.simpleName}")
            return
          }
      run = r
      // Seeds the tiles before the mirror's first collection.
      _tiles.value = r.tiles.value
      /* Mirror the run's tiles while it lasts. */
      tileMirror = scope.launch { r.tiles.collect { list -> _tiles.value = list } }
      // Called only after run is stored, so a finish that overlaps it can still stop the run.
      r.start()
      _state.value = State.Running(role, conditions.meters, conditions.pocket)
      // Suspends until revoked emits a non-null value, then ends the test.
      revokeWatch = scope.launch { l.revoked.first { it != null }; finish("protection_lost") }
    } catch (ce: CancellationException) {
      // NonCancellable lets the cleanup complete inside a coroutine that is already cancelled.
      withContext(NonCancellable) { finish("cancelled") }
      throw ce
    } catch (e: Exception) {
      lastFailure = e.javaClass.simpleName
      finish("failed: ${e.javaClass.simpleName}")
    }
  }

  /* — dashboard ——————————————————————————————————————————————————
   *
   * Markers never go below 0 m.
   */
  fun marker(delta: Int) {
    if (_state.value !is State.Running) return
    // Meters 10 with delta -25 gives 0, and that clamped value is what the log and the state
    // receive.
    conditions.marker((conditions.meters + delta).coerceAtLeast(0))
    log?.marker(conditions.meters)
    // Checks again inside update, because a finish can replace Running after the first check.
    _state.update {
      if (it is State.Running) it.copy(marker = conditions.meters) else it
    }
  }

  fun pocket(on: Boolean) {
    if (_state.value !is State.Running) return
    conditions.pocket(on)
    log?.pocket(on)
    _state.update { if (it is State.Running) it.copy(pocket = on) else it }
  }

  /* — finish —————————————————————————————————————————————————————
   *
   * Stops the run within finishTimeoutMs, closes the log, releases the
   * lease, then reports Done.
   */
  fun end() {
    // Has no effect while the test is Preparing; a run that is still being set up is stopped by
    // dispose.
    if (_state.value !is State.Running) return
    scope.launch { finish(null) }
  }

  /**
   * Runs to the end even when the caller is cancelled, so the lease and the log are never left
   * open.
   */
  internal suspend fun finish(reason: String?) = withContext<Unit>(NonCancellable) {
    ending.withLock {
      // withLock is inline, so this return still releases the mutex.
      if (ended) return@withContext
      ended = true
      _state.value = State.Stopping(role)

      val r = run
      // Taken and cleared under the lock, so no other path can stop this run or release this lease
      // again.
      run = null
      val l = lease
      lease = null

      var complete = r == null
      val logFile = log?.file
      var stopFailure: Throwable? = null
      /* A stop that does not finish before the timeout counts as incomplete. */
      if (r != null) {
        try {
          // stop runs as a separate async in RangeCleanup.scope, so when the timeout hits, only
          // the await is abandoned. A 30 s stop against the 25 s default gives complete = false.
          val completed = RangeCleanup.scope.async {
            r.stop()
          }
          complete = withTimeoutOrNull(finishTimeoutMs) {
            completed.await()
          } ?: false
        } catch (t: Throwable) {
          // await rethrows whatever stop threw; that failure is held so the cleanup can still
          // finish.
          stopFailure = t
        }
      }
      // The log is closed even when stop throws; a stop failure is rethrown after Done is
      // reported.
      runCatching { log?.close() }
      val cleanup =
          l?.let {
            try {
              // A release that throws is reported as Cleanup(false, exception class name).
              it.release(complete)
            } catch (t: Throwable) {
              RangeTestGate.Cleanup(false, t.javaClass.simpleName)
            }
          }

      log = null
      tileMirror?.cancel()
      tileMirror = null
      revokeWatch?.cancel()
      revokeWatch = null
      _tiles.value = emptyList()
      // logFile was captured before close and nulling, so Done still carries the file name.
      _state.value = State.Done(role, logFile?.name, reason, cleanup)
      // Cleared before any rethrow, so a failed stop still allows a new start.
      busy.set(false)
      stopFailure?.let { throw it }
    }
  }

  fun again() {
    // Only the two terminal states lead back to role selection.
    if (_state.value is State.Done || _state.value is State.Refused) {
      _state.value = State.ChooseRole
    }
  }

  /* — leave the screen ———————————————————————————————————————
   *
   * Finishes any run still open when the screen is left.
   */
  fun dispose() {
    // A second dispose call returns at once.
    if (!disposed.compareAndSet(false, true)) return
    /* Runs outside the controller's scope, which is cancelled at the end. */
    CoroutineScope(NonCancellable + dispatcher).launch {
      // Waits for acquireAndRun to finish unwinding, since its cancel path may have already called
      // finish.
      preparation?.cancelAndJoin()
      try {
        // Calls finish only while a lease or a run is still held; otherwise ended or a Refused
        // result already covers the cleanup.
        if (lease != null || run != null) finish("screen_left")
      } catch (t: Throwable) {
        lastFailure = t.javaClass.simpleName
      }
      // The controller's scope is cancelled only after cleanup, so the mirror and the watch are
      // stopped last.
      scope.cancel()
    }
  }

  internal val isClosed: Boolean
    get() = disposed.get() && !scope.coroutineContext[Job]!!.isActive
}
