package video.pose.app.album

import video.pose.app.service.PoseBattery
import video.pose.app.speech.SpeechPrincipal

// Members used here but declared in other parts of the class:
//   private suspend fun resetCursorLocked()
//   suspend fun replayMemberships(): Boolean
//   private suspend fun requireCurrent(fence: Fence)
//   private suspend fun adopt(account: String, principal: SpeechPrincipal?)
//   private suspend fun legacyFrames(account: String, principal: SpeechPrincipal?)
//   private suspend fun push(fence: Fence): Boolean
//   private suspend fun pull(fence: Fence)
//   private suspend fun settleAdoptions(fence: Fence)
//   class Fence
class ClipMetadataSync(
    internal val dao: ClipMetadataDao,
    /** Owner id of this device; a principal must carry it as its device id. */
    internal val owner: String = "local",
    private val server: ClipMetadataServer,
    /** The signed-in account, or null. Sync does nothing without one. */
    internal val accountId: () -> String?,
    /** The generation captured into each [Fence] as its read generation. */
    internal val readGeneration: () -> Long,
    /** When set, a sync pass requires a current principal. */
    internal val cueReadAdmission: CueReadAdmission? = null,
    /** The current speech principal; it must match the account and the owner. */
    internal val currentPrincipal: () -> SpeechPrincipal?,
    private val metrics: ClipMetadataSyncMetrics = BuiltInSyncMetrics(),
    /** Gate for background pulls; while it is false a background pass skips the pull. */
    private val pullWhile: () -> Boolean = { true },
) {
    private var lastPrincipal: SpeechPrincipal? = null
    // False until a pass gets past the admission check, so the first such pass never counts as a
    // principal change.
    private var observedPrincipal = false

    // When set, the next pass resets the cursor before replaying memberships.
    private var replayAtStartup = false

    internal class BindingChanged : RuntimeException()

    private suspend fun runSync(background: Boolean = false): Boolean {
        val principal = currentPrincipal()
        if (cueReadAdmission != null && principal == null) {
            // Records the missing principal, so the next pass that finds one treats it as changed
            // and resets the cursor.
            observedPrincipal = true; lastPrincipal = null; return false
        }
        /**
         * Without an account the pass returns before recording the principal, leaving the change
         * check untouched.
         */
        val account = accountId() ?: return false
        // A principal that differs from the one seen on the previous pass resets the cursor below.
        val principalChanged = observedPrincipal && lastPrincipal != principal
        /**
         * Recorded before the binding check, so a principal rejected below still counts as the
         * last one seen.
         */
        observedPrincipal = true; lastPrincipal = principal
        // A principal bound to another account or another device is not synced.
        if (principal != null && (principal.accountId != account || principal.deviceId != owner)) return false
        try {
            legacyFrames(account, principal)
        } catch (_: BindingChanged) {
            return false
        }
        try { adopt(account, principal) } catch (_: BindingChanged) { return false }
        if (principalChanged) {
            resetCursorLocked()
        }
        /**
         * Runs after the principal reset as well; when both apply, the cursor is reset twice.
         */
        if (replayAtStartup) { resetCursorLocked(); replayAtStartup = false }
        replayMemberships()
        /**
         * Built after the resets and replay so it captures the resulting cursor generation. The
         * owner must have a cursor, or the !! throws.
         */
        val fence = Fence(
            account = account,
            principal = principal,
            catalogGeneration = dao.cursor(owner)!!.generation,
            catalogReadGeneration = readGeneration(),
        )
        try { requireCurrent(fence) } catch (_: BindingChanged) { return false }
        val pushedPending = try { push(fence) } catch (_: BindingChanged) { return false }
        // A background pass defers the pull while the gate is closed and counts the deferral.
        try {
            if (background && !pullWhile()) PoseBattery.count("album.pull.deferred")
            else pull(fence)
        } catch (_: BindingChanged) { return false }
        try { settleAdoptions(fence) } catch (_: BindingChanged) { return false }
        /**
         * Push's result is returned only when pull and settling also complete; a BindingChanged at
         * any step yields false.
         */
        return pushedPending
    }
}
