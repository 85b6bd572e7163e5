package video.pose.app.control

import androidx.room.withTransaction
import kotlin.jvm.internal.Ref

/**
 * The roster work of one revoking step. Writes the roster for every journaled, pressed and stored
 * id, pushes that set, then clears the journal entries it covered and returns the settings' answer.
 */
internal suspend fun CameraAuthority.writeRevocationRoster(
    journaled: Set<String>,
    dirty: Ref.ObjectRef<Set<String>>,
    stored: suspend () -> Set<String>,
): Boolean {
    // The journal and the captain's press are joined first; the stored set is read last.
    val desired = journaled + dirty.element + stored()
    // An empty set opens no transaction, but the hook, the push and the journal release below
    // still run.
    if (desired.isNotEmpty()) {
        db.withTransaction {
            for ((group, membership) in rosterPass(desired)) {
                writeRosterLocked(group, membership)
            }
        }
    }
    // Runs after the roster transaction has committed and before the journal snapshot is taken.
    beforeRosterWrite?.invoke()
    // Release only the journal entries this pass covered.
    val rendered = synchronized(journalLock) {
        settings.revocationJournal(owner)
    }.filterKeys { it in desired }
    write(desired)
    return settings.clearRevocations(owner, rendered) { mine(it) }
}
