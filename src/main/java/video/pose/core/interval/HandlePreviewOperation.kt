/*
 * Handles preview open, renew and close commands for one camera. The entry function checks that
 * the camera, the delivering device and the session owner all match the command's issuer, then
 * asks the coordinator's authorizer. Only after that does it apply the command inside a journal
 * update for the preview key. The result is recorded with the new snapshot, and the coordinator
 * then advances to the same instant.
 */
package video.pose.core.interval

import java.util.concurrent.CancellationException

internal suspend fun handlePreviewOperation(
    command: PreviewCommand,
    coordinator: CameraCoordinator,
    delivery: AuthenticatedDelivery,
): PreviewOperationResult {
    // A command for another camera, or one delivered by a device other than its issuer, is refused
    // before the authorizer is consulted.
    if (command.cameraId != coordinator.cameraId || delivery.authenticatedDeviceId != command.issuerDeviceId)
        return PreviewOperationResult(command.commandId, command.previewId, false, "unauthorized")
    val sessionOwner = SessionIds.ownerOf(command.sessionId)
    // A session with no known owner passes this check; only an owner that differs from the issuer
    // is rejected.
    if (sessionOwner != null && sessionOwner != command.issuerDeviceId)
        return PreviewOperationResult(command.commandId, command.previewId, false, "unauthorized")
    val authorized = try {
        coordinator.previewAuthorizer.authorize(command, delivery)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        false
    }
    if (!authorized) return PreviewOperationResult(command.commandId, command.previewId, false, "unauthorized")
    coordinator.ensureSettings()
    val now = coordinator.time.now()
    val key = PreviewKey(command.sessionId, command.previewId)
    val scope = CameraJournalScope(previewKey = key, activeIntervals = true, activePreviews = true)
    // The lambda returns the next snapshot paired with the answer, and the update yields that
    // answer.
    val result = coordinator.journal.update(scope) { before ->
        applyPreviewCommand(coordinator, now, key, command, before)
    }
    coordinator.advance(now)
    return result
}

/**
 * Computes the next snapshot and the reply from the snapshot read at the start of the update.
 */
private fun applyPreviewCommand(
    coordinator: CameraCoordinator,
    now: CameraInstant,
    key: PreviewKey,
    command: PreviewCommand,
    before: CameraSnapshot,
): Pair<CameraSnapshot, PreviewOperationResult> {
    fun answer(ok: Boolean, reason: String? = null) =
        PreviewOperationResult(command.commandId, command.previewId, ok, reason)

    // Expired previews are settled first, so the lease looked up below reflects the current
    // instant.
    var next = coordinator.expirePreviews(before, now)
    // Meeting leases that are neither ended nor due are ended with the reason "sharing_expired";
    // the rest are left unchanged.
    coordinator.meetingPublishes.replaceAll { _, lease ->
        if (lease.ended || coordinator.meetingDue(lease, now, before.state)) lease
        else lease.copy(ended = true, reason = "sharing_expired")
    }
    val current = next.previews[key]
    // Only the viewer device recorded on an existing lease may act on it, whatever the command
    // type.
    if (current != null && current.viewerDeviceId != command.issuerDeviceId)
        return next to answer(false, "unauthorized")
    return when (command) {
        is OpenPreview -> {
            val wire = PreviewCommandWire.encode(command)
            // Repeating an open returns the earlier outcome; different content counts as a
            // conflict while capture is still needed, otherwise the preview has ended.
            if (current != null) return next to when {
                current.openWire != wire -> answer(false, if (current.needsCapture) "command_content_conflict" else "preview_ended")
                current.state == PreviewLeaseState.REFUSED -> answer(false, current.reason)
                else -> answer(true)
            }
            // Checks run in order and the first match wins; a start barrier that throws is treated
            // as a pending fence.
            val admissionReason = when {
                coordinator.logoutAdmission -> "logout_pending"
                coordinator.exitLeases.isNotEmpty() -> "exit_pending"
                coordinator.undurableStop -> "undurable_stop"
                try { coordinator.startBarrier() } catch (_: Exception) { true } -> "start_fence_pending"
                command.cameraRevisionSeen < next.state.stopFenceRevision -> "stale_camera_revision"
                coordinator.settings == null -> "settings_not_ready"
                next.previews.values.any { it.needsCapture } -> "preview_busy"
                next.state.phase !in setOf(SensorPhase.IDLE, SensorPhase.START_REQUESTED, SensorPhase.RECORDING) -> "camera_not_ready"
                else -> null
            }
            val lease = PreviewLease(key, coordinator.cameraId, command.issuerDeviceId,
                command.receiver, wire, command.commandId, now.bootId, now.elapsedMs,
                checkedAdd(now.elapsedMs, 30_000), command.cameraRevisionSeen)
            // The lease is stored even when it is refused, so a retried identical open later takes
            // the REFUSED branch and gets the same reason.
            next = next.copy(previews = next.previews + (key to lease))
            // Execution admission runs only when no local reason applies and an admission policy
            // is set; only an Unavailable verdict supplies a refusal reason.
            val reason = admissionReason ?: if (coordinator.executionAdmission != null) {
                val membership = coordinator.executionMembership?.takeIf { it.executionId == next.state.executionId }
                // A running camera joins its current execution, while an idle one starts the next:
                // executionId 4 gives START with 5.
                val running = next.state.phase != SensorPhase.IDLE
                when {
                    running && membership == null -> "running_stream_unknown"
                    else -> {
                        val view = coordinator.demandView(next)
                        val decision = coordinator.verdict(coordinator.admissionRequest(
                            view,
                            next.state,
                            now,
                            if (running) CameraExecutionAdmissionOperation.JOIN else CameraExecutionAdmissionOperation.START,
                            if (running) next.state.executionId else next.state.executionId + 1,
                            if (running) membership?.selection else coordinator.select(listOf(command.receiver)),
                            emptyList(),
                            membership?.members.orEmpty(),
                            listOf(key),
                            membership?.previews.orEmpty()))
                        (decision as? CameraExecutionAdmissionResult.Unavailable)?.reason
                    }
                }
            } else null
            if (reason != null) {
                next = next.copy(previews = next.previews + (key to lease.end(PreviewLeaseState.REFUSED, now, reason)))
            }
            next to answer(reason == null, reason)
        }
        is RenewPreview -> when {
            current == null -> next to answer(false, "unknown_preview")
            // A sequence that is not newer is acknowledged without changing the lease, so
            // duplicates are harmless.
            command.sequence <= current.lastSequence -> next to answer(true)
            !current.due(now) -> next to answer(false, "preview_ended")
            // A newer sequence that reuses the last command id is rejected as a conflict.
            command.commandId == current.lastCommandId -> next to answer(false, "command_content_conflict")
            else -> next.copy(previews = next.previews + (key to current.copy(
                expiresElapsedMs = checkedAdd(now.elapsedMs, 30_000),
                lastSequence = command.sequence, lastCommandId = command.commandId))) to answer(true)
        }
        is ClosePreview -> {
            // With no lease, a closed placeholder with zero lifetime is stored. A lease that no
            // longer needs capture is kept as it is, and a capturing one is ended as CLOSED; close
            // always answers ok.
            val terminal = if (current == null || !current.needsCapture) current
                ?: PreviewLease(key, coordinator.cameraId, command.issuerDeviceId, null,
                    PreviewCommandWire.encode(command), command.commandId, now.bootId, now.elapsedMs,
                    now.elapsedMs, next.state.stopFenceRevision, PreviewLeaseState.CLOSED, endedElapsedMs = now.elapsedMs)
            else current.end(PreviewLeaseState.CLOSED, now)
            next.copy(previews = next.previews + (key to terminal)) to answer(true)
        }
    }
}
