package video.pose.app.rider

import video.pose.app.ui.t

/**
 * Ends the session. While the plan for this session is still active the close is refused.
 * If the plan ended early and leaves targets unsettled, the plan is given up and a new
 * session is opened on the ready, unblocked targets that are not still owed.
 */
internal suspend fun RiderControl.close(pressedOn: String?) {
    // A press carrying another session's id is stale and is dropped without a refusal.
    if (pressedOn != null && session?.sessionId != pressedOn) return
    val current = session ?: return refuse(
        RiderControl.Refusal.NOTHING_TO_DO,
        t("There is no session to end.", "没有可结束的会话。"),
    )
    val outstanding = plan?.takeIf { it.plan.key.sessionId == current.sessionId }
    if (outstanding != null && active(outstanding.plan)) {
        return refuse(
            RiderControl.Refusal.RUN_UNRESOLVED,
            t("Press STOP before ending the session.", "结束会话前请按停止。"),
        )
    }

    session = dispatcher.closeSession(current.sessionId).first
    val owed = outstanding?.plan?.earlyEnd?.let { unsettledTargets(outstanding) }.orEmpty()
    if (owed.isEmpty()) return

    // owed is non-empty only when outstanding is non-null, so the assertion holds.
    remember(RiderControl.GivenUp(outstanding!!, true))
    plan = null
    session = null
    val ready = readyCameras().mapTo(HashSet()) { it.id }
    val idle = current.targets.filterTo(HashSet()) { it !in owed && it in ready && !newWorkBlocked(it) }
    selectedCameraIds = idle
    selected = idle.sorted().firstOrNull()
    // With no idle target, or before the scan is done, no session is reopened.
    if (idle.isNotEmpty() && scanDone) session = dispatcher.openSession(idle).first
}
