package video.pose.core.interval

import java.util.concurrent.CancellationException
import video.pose.core.util.Lock

class CameraCoordinator(
    private val journal: CameraJournal,
    private val hardware: CameraHardware,
    private val media: CameraMedia,
    private val previews: CameraPreviewsState,
    private val authorizer: CameraCommandAuthorizer,
    private val cameraId: String
) {
    /**
     * In the shown code this is only touched inside safety.withLock.
     */
    private var activeStart: RecorderStartPermit? = null
    private var pendingLocalStop: PreparedCameraStop? = null
    private val safety = Lock()

    suspend fun handle(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
        localStop: PreparedCameraStop?
    ): IntervalCommandResult {
        var issuer: AuthorizedIssuer? = null
        if (localStop != null) {
            // A local stop must be bound to this coordinator and this exact command. It must
            // arrive in-process, target this camera, and be issued by the authenticated device.
            if (command !is StopCamera ||
                localStop.owner !== this ||
                localStop.command != command ||
                delivery.route != DeliveryRoute.IN_PROCESS ||
                command.cameraId != cameraId ||
                command.issuerDeviceId != delivery.authenticatedDeviceId
            ) {
                return IntervalCommandResult(CommandDisposition.REFUSED, "invalid_local_stop_admission", 0L, durable = false)
            }
            issuer = try {
                authorizer.authorizeLocalStop(command, delivery)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (issuer == null || !proofMatches(command, delivery, issuer)) {
                return IntervalCommandResult(CommandDisposition.REFUSED, "unauthorized", 0L, durable = false)
            }
            // Admission runs under safety and after authorization, so a refused stop never revokes
            // the active start or touches hardware.
            val admitted = safety.withLock {
                // A stop that is neither the pending one nor already admitted is stale. An
                // admitted stop may come through again, but its side effects are not repeated.
                if (pendingLocalStop !== localStop && !localStop.admitted) {
                    false
                } else {
                    if (pendingLocalStop === localStop) {
                        localStop.admitted = true
                        activeStart?.revoke()
                        // The hardware stop is requested at most once per prepared stop. A false
                        // result leaves the flag unset, so a later admission of the same stop asks
                        // again.
                        if (!localStop.hardwareStopRequested) {
                            localStop.hardwareStopRequested = requestEmergencyStop()
                        }
                    }
                    true
                }
            }
            if (!admitted) {
                return IntervalCommandResult(CommandDisposition.REFUSED, "stale_local_stop_admission", 0L, durable = false)
            }
        }
        val owner = SessionIds.ownerOf(command.sessionId)
        // A non-stop command on an owned session must come from the owner. Stops skip this check.
        if (command !is StopCamera && owner != null && owner != command.issuerDeviceId) {
            return IntervalCommandResult(CommandDisposition.REFUSED, "unauthorized", 0L, durable = false)
        }
        return serialized(false) { handleCommand(issuer, command, delivery, owner, localStop) }
    }

    private fun sessionGate(
        before: CameraSnapshot,
        command: IntervalCommand,
        owner: String?
    ): IntervalCommandResult? = when {
        // Stops pass every session gate, even on closed or unowned sessions.
        command is StopCamera -> null
        // Settings this camera issues for itself on the local settings
        // session are not bound to an interval session.
        command is SetCameraSettings &&
            command.issuerDeviceId == cameraId &&
            command.sessionId == "camera_local_settings" -> null
        // A session id with no derivable owner is refused without being stored.
        owner == null -> sessionGateRefused(before, "upgrade_required", false)
        command is EndInterval || command is CloseSession -> null
        else -> {
            var opened = false
            var closed = false
            before.commands.values.forEach { record ->
                if (record.command.sessionId == command.sessionId &&
                    record.result.disposition == CommandDisposition.ACCEPTED
                ) {
                    if (record.command is OpenSession) opened = true
                    if (record.command is CloseSession) closed = true
                }
            }
            // An accepted close wins over any accepted open of the same session, and this refusal
            // is durable.
            if (closed) sessionGateRefused(before, "session_closed", true)
            else if (command is OpenSession || opened) null
            else sessionGateRefused(before, "session_not_open", false)
        }
    }

    private fun sessionGateRefused(
        before: CameraSnapshot,
        reason: String,
        durable: Boolean
    ) = IntervalCommandResult(
        disposition = CommandDisposition.REFUSED,
        reason = reason,
        stateRevision = before.state.revision,
        durable = durable
    )

    private suspend fun withdrawnRefusal(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
        proof: IntervalIssuerProof,
        owner: String?
    ): IntervalCommandResult? {
        // Only session lifecycle commands can be refused as withdrawn. Others fall through to
        // normal handling.
        if (command !is OpenSession && command !is BeginInterval &&
            command !is EndInterval && command !is CloseSession
        ) return null
        // Only a remote delivery whose authenticated sender issued the command, owns the session
        // and is not this camera can record a withdrawal refusal.
        val signedByAuthenticatedAgent = command.cameraId == cameraId &&
            delivery.route != DeliveryRoute.IN_PROCESS &&
            delivery.authenticatedDeviceId == command.issuerDeviceId &&
            command.issuerDeviceId != cameraId &&
            owner == command.issuerDeviceId
        if (!signedByAuthenticatedAgent) return null
        val issuer = try {
            authorizer.withdrawnIssuer(command, delivery)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return null
        // The refusal is recorded only when the proof verifies against the
        // issuer's key to exactly this command.
        val verifiedCommand = proof.verifiedCommand(issuer.publicSpki ?: return null)
        if (verifiedCommand != command) return null
        return try {
            journal.update(CameraJournalScope(commandId = command.key)) { committed ->
                // A record already stored under this key is replayed when it
                // holds the same command and conflicts otherwise.
                committed.commands[command.key]?.let { durable ->
                    return@update if (durable.command == command) {
                        committed to durable.result
                    } else {
                        committed to IntervalCommandResult(
                            CommandDisposition.REFUSED,
                            "command_content_conflict",
                            committed.state.revision
                        )
                    }
                }
                val refusal = IntervalCommandResult(
                    CommandDisposition.REFUSED,
                    "access_withdrawn",
                    committed.state.revision
                )
                committed.copy(
                    commands = committed.commands + (command.key to CommandRecord(
                        command, refusal, proof
                    ))
                ) to refusal
            }
        } catch (e: WithdrawalNotConfirmed) {
            // An unconfirmed withdrawal yields no refusal.
            null
        }
    }

    suspend fun handlePreview(
        command: PreviewCommand,
        delivery: AuthenticatedDelivery
    ): PreviewOperationResult = serialized {
        previewBlock(command, this, delivery)
    }

    suspend fun preview(key: PreviewKey): PreviewLease? = serialized {
        journal.read(CameraJournalScope(preview = key)).previews[key]
    }

    // Ends every lease that still needs capture; other leases are kept as they are.
    private fun endPreviews(
        current: CameraSnapshot,
        state: PreviewLeaseState,
        at: CameraInstant,
        reason: String
    ): Map<PreviewKey, PreviewLease> = current.previews.mapValues { (_, lease) ->
        if (lease.needsCapture) lease.end(state, at, reason) else lease
    }

    private fun expirePreviews(current: CameraSnapshot, at: CameraInstant): CameraSnapshot =
        current.copy(previews = current.previews.mapValues { (_, value) ->
            if (!value.needsCapture) value
            else if (value.cameraBootId != at.bootId) {
                value.end(PreviewLeaseState.STOPPED, at, "process_restart")
            } else if (!value.due(at)) {
                value.end(PreviewLeaseState.EXPIRED, at, "lease_expired")
            } else value
        })

    private fun failPreviews(
        current: CameraSnapshot,
        keys: Collection<PreviewKey>,
        at: CameraInstant,
        reason: String
    ) = current.copy(
        previews = current.previews.mapValues { (key, lease) ->
            if (key in keys && lease.needsCapture) {
                lease.end(PreviewLeaseState.FAILED, at, reason)
            } else {
                lease
            }
        }
    )

}
