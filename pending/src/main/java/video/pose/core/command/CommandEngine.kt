package video.pose.core.command

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.log.EventLog
import video.pose.core.util.Clock

/**
 * Every business mutation serialises per [CommandKey] on an internal [Mutex],
 * so two concurrent issues for the same key can never both send, and a reader can never observe
 * a torn state.
 */
class CommandEngine(
    private val store: CommandStore,
    private val backend: ControlBackend,
    private val selfDeviceId: String,
    private val clock: Clock,
    private val log: EventLog,
    private val notifier: CommandNotifier = CommandNotifier.NONE,
    private val pageLimit: Int = 100,
    private val sessionParticipants: suspend (String) -> Set<String> = { emptySet() },
) {
    private val locks = HashMap<CommandKey, Mutex>()
    private val locksGuard = Mutex()
    private val localExecutionMutex = Mutex()

    companion object {
        const val MAX_PAGES = 64
    }

    // Looks up (or creates) the key's mutex under the guard, then runs the block holding that mutex.
    private suspend fun <T> perCommand(key: CommandKey, block: suspend () -> T): T {
        // The guard is held only for the map lookup, so waiting on one key's mutex never blocks
        // lookups for other keys.
        val mutex = locksGuard.withLock { locks.getOrPut(key) { Mutex() } }
        return mutex.withLock { block() }
    }

    /** Persist [proposed] and deliver the stored record (or [proposed] if none is stored) immediately. */
    suspend fun issue(proposed: ControlCommandRecord): ControlCommandRecord = perCommand(proposed.key) {
        store.insert(proposed)
        // Re-reading after the insert delivers whatever the store holds for the key, which may
        // differ from proposed.
        deliverToBackend(store.command(proposed.key) ?: proposed)
    }

    /** Re-deliver an existing command. Returns null if unknown. */
    suspend fun retry(key: CommandKey): ControlCommandRecord? = perCommand(key) {
        // This returns from the lambda only, so withLock still releases the key's mutex.
        val existing = store.command(key) ?: return@perCommand null
        deliverToBackend(existing)
    }

}
