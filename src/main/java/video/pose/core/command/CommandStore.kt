/*
 * Declares suspend persistence calls for command records, which are keyed by CommandKey, and for
 * session records, which are keyed by session id.
 */
package video.pose.core.command

/** Persistence for the control-plane aggregates. */
interface CommandStore {
    suspend fun insert(record: ControlCommandRecord)

    suspend fun save(record: ControlCommandRecord)

    /**
     * The result is nullable, so callers must handle a key with no stored command.
     */
    suspend fun command(key: CommandKey): ControlCommandRecord?

    suspend fun unsettled(): List<ControlCommandRecord>

    suspend fun commands(): List<ControlCommandRecord>

    suspend fun session(sessionId: String): ControlSessionRecord?

    suspend fun saveSession(record: ControlSessionRecord)

    suspend fun sessions(): List<ControlSessionRecord>
}
