/*
 * Creates and early-ends a Rider's run plans by updating a plan journal snapshot in one update
 * call per operation. Each update lambda reads the snapshot before the change and returns the next
 * snapshot paired with the call's result. Creation checks the frozen session, repeats of an
 * existing run, and camera overlap with still-running plans. It then builds and signs one begin
 * command per target camera. Ending stamps an early-end time and signs one end command per target.
 */
package video.pose.core.interval

import video.pose.core.crypto.P256KeyPair
import video.pose.core.target.TargetSelection

class RiderPlanService(
    private val riderDeviceId: String,
    private val journal: RiderPlanJournal,
    private val time: RiderTimeSource,
    private val ids: CommandIdFactory,
    private val issuerKey: P256KeyPair,
) {
    /**
     * Repeating a call for an existing run returns that run as ExistingActive only when every
     * fixed field matches. Failed checks throw IllegalArgumentException.
     */
    suspend fun create(
        sessionId: String,
        runId: String,
        targets: Set<String>,
        cameraRevisionsSeen: Map<String, Long>,
        countdownSeconds: Int,
        maxDurationSeconds: Int,
        targetSelection: TargetSelection? = null,
        meetingId: String? = null,
        captureSource: String? = null,
    ): CreatePlanResult {
        // Bounds are checked before any journal access, so invalid timing never reaches the
        // update.
        require(ShortCountdown.valid(countdownSeconds) && maxDurationSeconds in RunPlan.MAX_DURATION_RANGE)
        val key = RunKey(sessionId, runId)
        val created = time.now()
        return journal.update(RiderPlanScope(key, targets)) { before ->
            val session = before.session?.validate(issuerKey.publicSpki)
            require(session != null && session.sessionId == sessionId && session.ownerDeviceId == riderDeviceId) { "session_not_open" }
            require(targets.isNotEmpty() && session.targets.containsAll(targets)) { "targets outside frozen session" }
            before.plans[key]?.let {
                require(it.plan.riderDeviceId == riderDeviceId) { "run belongs to a different Rider" }
                require(
                    it.plan.targetCameraIds == targets && it.plan.cameraRevisionSeen == cameraRevisionsSeen &&
                        it.plan.countdownSeconds == countdownSeconds &&
                        it.plan.maxDurationSeconds == maxDurationSeconds &&
                        it.plan.targetSelection == targetSelection &&
                        it.plan.meetingId == meetingId &&
                        it.plan.captureSource == captureSource,
                ) {
                    "run identity reused with different fixed content"
                }
                // An existing record is returned with the snapshot unchanged, so a replay never
                // re-signs. This path skips the closed check, so replays still succeed after the
                // session closes.
                before to CreatePlanResult.ExistingActive(it)
            } ?: run {
                // Only brand-new runs are refused once the session is closed.
                require(!session.closed) { "session_closed" }
                // A not yet ended plan of this Rider in the same session that shares a camera and may still be running.
                val conflict = before.plans.values.firstOrNull { stored ->
                    stored.plan.riderDeviceId == riderDeviceId && stored.plan.key.sessionId == sessionId &&
                        stored.plan.earlyEnd == null && stored.plan.targetCameraIds.any(targets::contains) &&
                        (
                            stored.plan.plannedEnd.bootId != created.bootId ||
                                created.elapsedMs < stored.plan.plannedEnd.elapsedMs
                            )
                }
                conflict?.let {
                    // Elapsed times from another boot cannot be compared, so a foreign-boot
                    // plannedEnd asks for clock recovery. On the same boot, for example with
                    // plannedEnd 90000 and now 60000, the conflicting plan is returned instead of
                    // a new one.
                    before to if (it.plan.plannedEnd.bootId != created.bootId) CreatePlanResult.ClockRecoveryNeeded(it)
                    else CreatePlanResult.ExistingActive(it)
                } ?: run {
                    val plan = RunPlan(
                        key,
                        riderDeviceId,
                        targets,
                        cameraRevisionsSeen,
                        created,
                        countdownSeconds,
                        maxDurationSeconds,
                        targetSelection = targetSelection,
                        meetingId = meetingId,
                        captureSource = captureSource,
                    )
                    // Runs before any command is built, so a rejected plan leaves no commands or
                    // proofs.
                    TargetReferenceWire.preflight(plan)
                    // Each target camera gets its own fresh command id.
                    val commands = targets.associateWith { BeginInterval(ids.create(), riderDeviceId, it, plan) }
                    val proofs = commands.mapValues { (_, command) -> IntervalIssuerProof.issue(command, issuerKey) }
                    val record = RiderPlanRecord(plan, commands, proofs)
                    before.copy(plans = before.plans + (key to record)) to CreatePlanResult.Created(record)
                }
            }
        }
    }

    /**
     * Early-ends a run owned by this Rider. An unknown key throws IllegalStateException.
     */
    suspend fun end(key: RunKey): RiderPlanRecord = journal.update(RiderPlanScope(key)) { before ->
        val old = before.plans[key] ?: error("unknown run")
        require(old.plan.riderDeviceId == riderDeviceId) { "run belongs to a different Rider" }
        // An already-ended run is returned unchanged, so repeated calls keep the first end time
        // and proofs.
        if (old.plan.earlyEnd != null) before to old
        else {
            // Bumping the revision marks the ended plan as a newer version than the one carried in
            // the begin commands.
            val ended = old.plan.copy(revision = checkedAdd(old.plan.revision, 1), earlyEnd = time.now())
            val commands = ended.targetCameraIds.associateWith { EndInterval(ids.create(), riderDeviceId, it, ended) }
            val proofs = commands.mapValues { (_, command) -> IntervalIssuerProof.issue(command, issuerKey) }
            val record = old.copy(plan = ended, endCommands = commands, endProofs = proofs)
            before.copy(plans = before.plans + (key to record)) to record
        }
    }
}
