package video.pose.core.command

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The `text/plain` prompt form of a control command.
 *
 * Carries the three ids, the command type, the targets and any sealed
 * commands. Targets and sealed commands are omitted from the encoded hint
 * while they are empty.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CommandHint(
    @EncodeDefault val v: Int = VERSION,
    @EncodeDefault val kind: String = KIND,
    val sessionId: String,
    val runId: String,
    val commandId: String,
    val type: String,
    val targets: List<String> = emptyList(),
    /** The sealed commands carried by this hint; empty by default. */
    val sealed: List<SealedCommand> = emptyList(),
) {
    fun encode(): String = lenientJson.encodeToString(serializer(), this)

    companion object {
        const val VERSION = 1
        const val KIND = "pose.video/command"

        // Targets are sorted so that the same targets in any order yield the same hint; sealed
        // commands stay empty.
        fun of(record: ControlCommandRecord) = CommandHint(
            sessionId = record.sessionId,
            runId = record.runId,
            commandId = record.commandId,
            type = record.type,
            targets = record.targets.sorted(),
        )

        /**
         * The hint a wire prompt carried, or null for anything that is not a
         * version-1 command hint.
         *
         * Text that fails to decode, a wrong version or kind, a blank id, or
         * a type outside [CommandTypes.ALL] all yield null.
         */
        fun decode(text: String): CommandHint? {
            // Any decode failure, including malformed text, becomes null instead of an exception.
            val hint = runCatching { lenientJson.decodeFromString(serializer(), text) }
                .getOrNull() ?: return null
            if (hint.v != VERSION || hint.kind != KIND) return null
            // Targets may be empty; only the three ids must be non-blank.
            if (
                hint.sessionId.isBlank() ||
                hint.runId.isBlank() ||
                hint.commandId.isBlank()
            ) return null
            // Only START_RUN and STOP_RUN pass this check.
            if (hint.type !in CommandTypes.ALL) return null
            return hint
        }
    }
}
