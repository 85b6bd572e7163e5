package video.pose.core.interval

import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

class CameraCoordinator(
  internal val journal: CameraJournal,
  private val startGate: ((IntervalExecution) -> String?)? = null,
) {
  private var retiring: Long? = null
  private var settling = false
  private var withdrawnDuringPass = false
  internal val meetingPublishes = LinkedHashMap<MeetingPublishKey, MeetingPublishLease>()
  internal val meetingAuthorizations = HashMap<MeetingPublishKey, () -> Boolean>()
  private var owedDeclarations: Set<String> = emptySet()
  private val openDemand = AtomicReference<OpenDemand?>(null)

  /** Staged facts for one pass. */
  private inner class Staged {
    var membership: ExecutionMembership? = null
    fun reset() { membership = executionMembership }
  }

  internal suspend fun advance(now: CameraInstant) {
    val staged = Staged()
    withdrawnDuringPass = false
    val action = decide(now, staged, settling)
    if (action is DriverAction.Declarations) owedDeclarations = owedDeclarations + action.sessions
    // Authorizations whose lease is missing or ended are dropped even when act throws.
    try { act(action, staged) }
    finally { meetingAuthorizations.keys.removeAll { k -> meetingPublishes[k]?.ended != false } }
    // A pass that left a state still owing retirement is followed by one more pass in the same advance.
    if (!withdrawnDuringPass) return
    withdrawnDuringPass = false
    val again = Staged()
    // At most one extra pass runs per advance.
    val next = decide(now, again, settling)
    if (next is DriverAction.Declarations) owedDeclarations = owedDeclarations + next.sessions
    try { act(next, again) }
    finally { meetingAuthorizations.keys.removeAll { k -> meetingPublishes[k]?.ended != false } }
  }

  private suspend fun decide(now: CameraInstant, staged: Staged, loaded: Boolean): DriverAction {
    // The decision runs inside the journal update; what it observes there is handed back through these refs.
    val observed = Ref.ObjectRef<OpenDemand?>(); val closed = Ref.BooleanRef(); val withdrawn = Ref.ObjectRef<CameraState?>()
    val pass: (CameraSnapshot) -> Pair<CameraSnapshot, DriverAction> = { snap -> action(now, staged, snap, loaded, observed, closed) }
    retiring = null
    // The block clears retiring itself, so if it runs more than once only the last run's value is
    // committed.
    val action = journal.update(CameraJournalScope.ACTIVE) { stored -> retiring = null; pass(stored).also { withdrawn.element = it.first.state } }
    // Without a start gate, retirement commits, demand clearing and the extra-pass request are all
    // skipped.
    if (startGate == null) return action
    retiring?.let(::retiredCommitted)
    // compareAndSet clears the demand only if it is still the one seen in this pass; a replaced or
    // withdrawn demand stays.
    if (closed.element) { observed.element?.takeIf { !it.withdrawn }?.let { openDemand.compareAndSet(it, null) } }
    // A state that still owes retirement asks the caller for another pass.
    if (withdrawn.element?.let(::owesRetirement) == true) withdrawnDuringPass = true
    return action
  }

}
