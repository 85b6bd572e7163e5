package video.pose.core.command

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory [CommandStore] backed by a JSON snapshot persisted through [Persistence].
 *
 * All mutations are serialized by a [Mutex] and written through to [Persistence] inside the lock.
 * On construction the store reloads the last snapshot from [Persistence].
 */
class InMemoryCommandStore(
    private val persistence: Persistence = MapPersistence(),
) : CommandStore {

    /**
     * Unknown keys are skipped so that a snapshot carrying fields the records no longer declare
     * still loads.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val mutex = Mutex()
    /**
     * No stored snapshot yields an empty one. Text that cannot be decoded makes construction
     * throw.
     */
    @Volatile private var snapshot: Snapshot =
        persistence.load()?.let { json.decodeFromString(Snapshot.serializer(), it) } ?: Snapshot()

    /**
     * NUL separates the three parts so different keys cannot join into the same id. For example,
     * "a"+"bc" and "ab"+"c" stay distinct, unless a part itself contains NUL.
     */
    private fun id(key: CommandKey): String = "${key.sessionId}\u0000${key.runId}\u0000${key.commandId}"

    /**
     * The update runs inside the lock, so concurrent commits never build on the same old snapshot
     * and lose a write.
     */
    private suspend fun commit(update: (Snapshot) -> Snapshot) = mutex.withLock {
        snapshot = update(snapshot)
        persistence.save(json.encodeToString(Snapshot.serializer(), snapshot))
    }

    override suspend fun command(key: CommandKey): ControlCommandRecord? = snapshot.commands[id(key)]

    override suspend fun insert(record: ControlCommandRecord) = commit {
        // On a duplicate key the first record is kept unchanged, while save overwrites it.
        if (it.commands.containsKey(id(record.key))) it else it.copy(commands = it.commands + (id(record.key) to record))
    }

    override suspend fun save(record: ControlCommandRecord) = commit {
        it.copy(commands = it.commands + (id(record.key) to record))
    }

    /**
     * A command is unsettled until both its receipt and its acceptance are stamped. Results are
     * ordered oldest first.
     */
    override suspend fun unsettled(): List<ControlCommandRecord> =
        snapshot.commands.values.filter { it.receiptAcceptedAt == null || it.acceptedAt == null }
            .sortedBy { it.createdAt }

    override suspend fun commands(): List<ControlCommandRecord> = snapshot.commands.values.sortedBy { it.createdAt }

    override suspend fun session(sessionId: String): ControlSessionRecord? = snapshot.sessions[sessionId]

    override suspend fun saveSession(record: ControlSessionRecord) = commit {
        it.copy(sessions = it.sessions + (record.sessionId to record))
    }

    override suspend fun sessions(): List<ControlSessionRecord> = snapshot.sessions.values.toList()

    /** The single durable document holding every command and session record. */
    @Serializable
    data class Snapshot(
        val commands: Map<String, ControlCommandRecord> = emptyMap(),
        val sessions: Map<String, ControlSessionRecord> = emptyMap(),
    )

    /** Where the snapshot is stored. */
    interface Persistence {
        fun load(): String?
        fun save(json: String)
    }

    /** Process-local [Persistence]; the default when none is given. */
    class MapPersistence : Persistence {
        /**
         * Volatile lets a save on one thread be seen by a later load on another.
         */
        @Volatile private var data: String? = null
        override fun load(): String? = data
        override fun save(json: String) {
            data = json
        }
    }
}
