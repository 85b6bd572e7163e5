package video.pose.app.control

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.chat.ChatAnswer
import video.pose.app.chat.ChatGroupState

/**
 * Keeps the roster's camera block current while the user sits on one group.
 * Each active group gets one `status` call per interval.
 *
 * `refresh` handles a single group so the periodic sweep and an explicit
 * check share one policy: every cache write is made behind the ticket taken
 * before the fetch.
 */
class CameraRosterRefresher(
  private val cache: CameraRosterCache,
  /** One `status` call for a group. */
  private val fetch: suspend (group: String) -> ChatAnswer<ChatGroupState>,
  /** The groups worth checking. */
  private val activeGroups: suspend () -> Set<String>,
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val report: (String) -> Unit = {},
  /** How long a group's last refresh counts as fresh; 10 minutes by default. */
  val intervalMs: Long = INTERVAL_MS,
) {
  /** Builds the roster cache from a camera authority. */
  constructor(
    authority: CameraAuthority,
    fetch: suspend (group: String) -> ChatAnswer<ChatGroupState>,
    activeGroups: suspend () -> Set<String>,
    clock: () -> Long = { System.currentTimeMillis() },
    report: (String) -> Unit = {},
    intervalMs: Long = INTERVAL_MS,
  ) : this(authority.asRosterCache(), fetch, activeGroups, clock, report, intervalMs)

  /**
   * The result of one group's check, so tests and diagnostics read the
   * decision rather than diffing cache state.
   */
  enum class Outcome { REFRESHED, UNCHANGED, REVOKED, FAILED, REFUSED }

  /**
   * One group's check. The cache ticket is taken before the fetch and passed
   * to every write that follows it.
   */
  suspend fun refresh(group: String): Outcome {
    val ticket = cache.ticket()
    return when (val answer = fetch(group)) {
      is ChatAnswer.Value -> cache.adopt(answer.value, ticket)
      // The group was refused: keep only the groups still listed in the
      // answer's memberships, then revoke the checked group itself.
      is ChatAnswer.GroupChanged -> {
        // Null memberships skip the pruning, but an empty list keeps no groups. Either way, the
        // checked group is still revoked.
        val remaining = answer.memberships?.map { it.group }?.toSet()
        if (remaining != null) {
          cache.retainOnly(remaining, ticket)
        }
        cache.revoke(setOf(group), ticket, reason = "refused")
        Outcome.REVOKED
      }
      ChatAnswer.Unavailable -> Outcome.FAILED
    }
  }

  /**
   * The periodic sweep. Unless [force] is set, only groups the cache has not
   * refreshed within [intervalMs] are checked.
   */
  suspend fun refreshDue(force: Boolean = false): Map<String, Outcome> {
    val now = clock()
    val lastSeen = cache.refreshedAt()
    // A group never refreshed counts as due. The fallback is Long.MIN_VALUE / 2 so that now minus
    // it cannot overflow: about 1.7e12 + 4.6e18 is still below Long.MAX_VALUE (about 9.2e18),
    // while subtracting Long.MIN_VALUE itself would wrap negative.
    val due = activeGroups().filter { group ->
      force || now - (lastSeen[group] ?: (Long.MIN_VALUE / 2)) >= intervalMs
    }
    return due.associateWith { group ->
      // One group's failure becomes its outcome instead of ending the sweep;
      // cancellation still propagates.
      try {
        refresh(group)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // The diagnostic names the exception type only.
        report("event=camera-roster refresh failed ${e.javaClass.simpleName}")
        Outcome.FAILED
      }
    }
  }

  // ── the ticker ────────────────────────────────────────────────────────────

  private var job: Job? = null
  // A kick sent during a sweep stays buffered, so the next wait returns at once.
  private val kicks = Channel<Unit>(Channel.CONFLATED)

  // Written from any thread and only polled by the loop.
  @Volatile private var eligible = false

  /** Turns the sweeps on or off; turning them on wakes the loop right away. */
  fun setEligible(value: Boolean) {
    // The flag is set before the kick so that the woken loop sees it.
    eligible = value
    if (value) kick()
  }

  /**
   * Wakes the loop for an immediate, forced sweep. Conflated, so a burst
   * costs one wake.
   */
  fun kick() {
    kicks.trySend(Unit)
  }

  /**
   * Runs the sweep loop: a forced sweep on entry, then a sweep of due groups
   * every [CHECK_MS]. [kick] cuts the wait short and forces the next sweep.
   */
  fun start(scope: CoroutineScope) {
    // Calling this again while the loop runs does nothing. After stop, it launches a new loop.
    if (job?.isActive == true) return
    job = scope.launch {
      var force = true
      while (true) {
        if (eligible) {
          refreshDue(force)
          force = false
        }
        // Wait for a kick or the check interval; a kick forces the next sweep.
        val kicked = withTimeoutOrNull(CHECK_MS) { kicks.receive() }
        // A pending force carries over rounds where the loop is not eligible, until a sweep
        // actually runs.
        force = kicked != null || force
      }
    }
  }

  /** Cancels the loop. */
  fun stop() {
    job?.cancel()
    job = null
  }

  companion object {
    /** Default interval between checks of one group. */
    const val INTERVAL_MS = 10 * 60_000L

    /** How often the loop wakes to look for due groups. */
    private const val CHECK_MS = 60_000L
  }
}
