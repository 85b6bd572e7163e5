/*
 * On an access withdrawal by a peer for an epoch, one journal update marks the matching intervals
 * FAILED, stops the matching previews with reason access_withdrawn, and refuses the matching
 * pending commands with that reason. All of these changes share a single revision, one above the
 * stored state revision. The coordinator is then advanced with the same timestamp.
 */
package video.pose.core.interval

internal suspend fun CameraCoordinator.issuerWithdrawn2(peer: String, epoch: Long) {
    // The peer must be non-blank and differ from this camera's id, and the epoch must be positive.
    require(peer.isNotBlank() && peer != cameraId && epoch > 0L)
    val now = time.now()
    journal.update(CameraCoordinator.WITHDRAWAL_SCOPE) { before ->
        val (intervals, pending, previews) = CameraCoordinator.withdrawable(before, peer, epoch)
        // When nothing matches, the state is returned unchanged, so the revision is not bumped.
        if (intervals.isEmpty() && pending.isEmpty() && previews.isEmpty()) return@update before to Unit
        val revision = before.state.revision + 1L
        // Only an execution that is still starting or recording is dropped from the unreconciled ties.
        val bootId = before.state.executionId.takeIf {
            before.state.phase == SensorPhase.START_REQUESTED || before.state.phase == SensorPhase.RECORDING
        }
        val failed = intervals.associate {
            // With no live execution, the unreconciled ties and their start time are kept as they
            // are.
            val (ties, starts) = if (bootId == null) it.unreconciledExecutions to it.unreconciledSinceMs else it.tiesWithout { id -> id == bootId }
            it.key to it.copy(status = IntervalStatus.FAILED, endReason = IntervalEndReason.CAPTURE_FAILURE, unreconciledExecutions = ties, unreconciledSinceMs = starts, revision = revision, failure = "access_withdrawn", pendingBootId = null, pendingSinceMs = null)
        }
        return@update before.copy(
            state = before.state.copy(revision = revision),
            intervals = before.intervals + failed,
            previews = before.previews + previews.associate { it.key to it.end(PreviewLeaseState.STOPPED, now, "access_withdrawn") },
            commands = before.commands + pending.associate {
                // The refusal records the failed interval's new revision when the command's plan
                // key was failed here, else null.
                it.command.key to it.copy(result = IntervalCommandResult(CommandDisposition.REFUSED, "access_withdrawn", revision, failed[(it.command as BeginInterval).plan.key]?.revision))
            }
        ) to Unit
    }
    // This runs even when the update changed nothing.
    advance(now)
}
