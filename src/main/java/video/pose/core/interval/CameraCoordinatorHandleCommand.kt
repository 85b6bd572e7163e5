/*
 * Decides and applies one interval command for a camera, returning an IntervalCommandResult. It
 * first settles the issuer's authority and checks any issuer proof. A refused command may still
 * get a stored result back, either by replay from the journal or from withdrawnRefusal. An
 * accepted command is applied inside a single journal update, which returns the new snapshot
 * together with the result and a changed flag. Only after that update does the code touch
 * coordinator state such as settings, firstAccepted, pendingLocalStop and the emergency stop, and
 * it takes the safety.impl lock for the stop fields. It then calls advance and, after an accepted
 * stop or end, settlePendingStarts.
 */
package video.pose.core.interval

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Holds the inputs for one call. When localAuthority.element is already set, that authority is
 * used as is and no authorizer is consulted.
 */
internal class CameraCoordinatorHandleCommand(
    private val localAuthority: Ref.ObjectRef<AuthorizedIssuer?>,
    private val command: IntervalCommand,
    private val coordinator: CameraCoordinator,
    private val delivery: AuthenticatedDelivery,
    private val sessionOwner: String?,
    private val localStop: PreparedCameraStop?,
) {
            /**
             * Errors are mostly turned into refusal results, but a CancellationException is always
             * rethrown so that coroutine cancellation is not mistaken for a refusal.
             */
            suspend operator fun invoke(): IntervalCommandResult {
                // Authority is derived only when the command targets this coordinator's camera and
                // the authenticated device is the issuer. Otherwise, or when the authorizer
                // throws, authorized is null. A SetCameraSettings command that did not arrive in
                // process goes to settingsAuthority, and every other command goes to the general
                // authorizer.
                val authorized = localAuthority.element ?: run {
                    if (command.cameraId != coordinator.cameraId || delivery.authenticatedDeviceId != command.issuerDeviceId) {
                        null
                    } else {
                        try {
                            if (command is SetCameraSettings && delivery.route != DeliveryRoute.IN_PROCESS) {
                                coordinator.settingsAuthority.authorize(command, delivery)
                            } else {
                                coordinator.authorizer.authorize(command, delivery)
                            }
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (_: Exception) {
                            null
                        }
                    }
                }
                val proof = delivery.issuerProof
                // This is true only when a proof exists, the authority has a publicSpki, and the
                // command the proof verifies under that key equals this command. A null at any
                // step gives false.
                val verified = proof
                    ?.let { issuerProof -> authorized?.publicSpki?.let { spki -> issuerProof.verifiedCommand(spki) == command } == true }
                    ?: false
                // The command is refused when there is no authority, when it arrived outside the
                // process without a verified proof, or when any proof it carries fails to verify.
                // An authorized in-process command with no proof at all passes.
                if (authorized == null ||
                    (delivery.route != DeliveryRoute.IN_PROCESS && !verified) ||
                    (proof != null && !verified)
                ) {
                    // A refused command can still be answered from the journal only if it came
                    // from outside the process with a proof, for this camera and from its issuing
                    // device.
                    if (command.cameraId == coordinator.cameraId &&
                        delivery.authenticatedDeviceId == command.issuerDeviceId &&
                        delivery.route != DeliveryRoute.IN_PROCESS &&
                        proof != null
                    ) {
                        // A failure to read the journal counts as having no stored record.
                        val durable = try {
                            coordinator.journal.read(CameraJournalScope(commandKey = command.key))
                                .commands[command.key]
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (_: Exception) {
                            null
                        }
                        // The stored result is returned when the stored command matches and either
                        // the stored proof equals this one, or this proof verifies to the same
                        // command under the key of historicalIssuer. This lets a retry receive its
                        // recorded result after the current authority no longer accepts the
                        // command.
                        if (durable?.command == command && durable.issuerProof != null) {
                            if (durable.issuerProof == proof) return durable.result
                            val historical = try {
                                coordinator.authorizer.historicalIssuer(command, delivery)
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (_: Exception) {
                                null
                            }
                            if (historical?.publicSpki?.let { proof.verifiedCommand(it) == command } == true) {
                                return durable.result
                            }
                        }
                        // A non-null result from withdrawnRefusal takes the place of the generic
                        // refusal.
                        coordinator.withdrawnRefusal(command, delivery, proof, sessionOwner)?.let { return it }
                    }
                    // The refusal is not durable and reports the current state revision. A failure
                    // in this read is not caught and reaches the caller.
                    return IntervalCommandResult(
                        CommandDisposition.REFUSED,
                        "unauthorized",
                        coordinator.journal.read(CameraJournalScope.STATE).state.revision,
                        durable = false,
                    )
                }
                val startsOrSettings = command is BeginInterval || command is SetCameraSettings
                // A recorded result is replayed before refusing for a pending stop or missing settings.
                val replayFirst = if (command is BeginInterval && coordinator.undurableStop) {
                    true
                } else if (startsOrSettings) {
                    coordinator.ensureSettings()
                    coordinator.settings == null
                } else {
                    false
                }
                if (replayFirst) {
                    val recorded = try {
                        coordinator.journal.read(CameraJournalScope(commandKey = command.key))
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                        null
                    }
                    // A stored record with different content for the same key is a conflict. A
                    // stored result is returned unless it is PENDING_TIME, in which case the
                    // command is processed again below.
                    recorded?.commands?.get(command.key)?.let { record ->
                        if (record.command != command) {
                            return IntervalCommandResult(
                                CommandDisposition.REFUSED,
                                "command_content_conflict",
                                recorded.state.revision,
                            )
                        }
                        if (record.result.disposition != CommandDisposition.PENDING_TIME) return record.result
                    }
                }
                // Once replay has had its chance, no new interval may begin while a stop is not
                // durable.
                if (coordinator.undurableStop && command is BeginInterval) {
                    return IntervalCommandResult(
                        CommandDisposition.REFUSED,
                        "undurable_stop",
                        coordinator.journal.read(CameraJournalScope.STATE).state.revision,
                        durable = false,
                    )
                }
                // SetCameraSettings is also refused here, so settings must already load before
                // they can be changed.
                if (startsOrSettings) {
                    coordinator.ensureSettings()
                    if (coordinator.settings == null) return IntervalCommandResult(
                        CommandDisposition.REFUSED,
                        "settings_not_ready",
                        coordinator.journal.read(CameraJournalScope.STATE).state.revision,
                        durable = false,
                    )
                }
                val key = command.key
                // This is checked only for a BeginInterval that names a target selection, and a
                // failing check counts as not ready. The value is computed before the journal
                // update but is used only when the key has no record.
                val targetReady = if (command !is BeginInterval || command.plan.targetSelection == null) {
                    true
                } else {
                    try {
                        coordinator.targetReady(checkNotNull(command.plan.targetSelection))
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                        false
                    }
                }
                // One instant serves begin, end, stop, advance and settlePendingStarts, so every
                // step sees the same time.
                val instant = coordinator.time.now()
                val (result, changed) = try {
                    val run = command.runId?.let { RunKey(command.sessionId, it) }
                    // The run key is set only when the command has a runId. Active intervals and
                    // previews are loaded only for stop and begin commands. The session lifecycle
                    // scope is requested only when a sessionOwner is given and the command is not
                    // StopCamera.
                    val scope = CameraJournalScope(
                        runKey = run,
                        commandKey = key,
                        activeIntervals = command is StopCamera || command is BeginInterval,
                        activePreviews = command is StopCamera || command is BeginInterval,
                        sessionLifecycle = sessionOwner.takeIf { command !is StopCamera && it != null }?.let { command.sessionId },
                    )
                    // The lambda returns the snapshot to store paired with (result, changed).
                    // Every branch that returns false hands back the snapshot unchanged.
                    coordinator.journal.update(scope) { snapshot ->
                        require(snapshot.state.cameraId == coordinator.cameraId)
                        // The conflict and replay rules from above are checked again against the
                        // snapshot inside the update.
                        snapshot.commands[key]?.let { record ->
                            if (record.command != command) {
                                return@update snapshot to (IntervalCommandResult(
                                    CommandDisposition.REFUSED,
                                    "command_content_conflict",
                                    snapshot.state.revision,
                                ) to false)
                            }
                            if (record.result.disposition != CommandDisposition.PENDING_TIME) return@update snapshot to (record.result to false)
                        }
                        // Target confirmation is checked only on a begin's first arrival. A re-run
                        // of a recorded PENDING_TIME begin skips it.
                        if (snapshot.commands[key] == null && command is BeginInterval && !targetReady) {
                            return@update snapshot to (IntervalCommandResult(
                                CommandDisposition.REFUSED,
                                "target_not_confirmed",
                                snapshot.state.revision,
                                durable = false,
                            ) to false)
                        }
                        // When starts are closed, every begin is refused, recorded or not. The
                        // reason depends on logoutAdmission.
                        if (command is BeginInterval && coordinator.startsClosed) {
                            return@update snapshot to (IntervalCommandResult(
                                CommandDisposition.REFUSED,
                                if (coordinator.logoutAdmission) "logout_pending" else "exit_pending",
                                snapshot.state.revision,
                                durable = false,
                            ) to false)
                        }
                        // If startBarrier reports true, or throws any exception, a new begin is
                        // refused as start_fence_pending.
                        if (snapshot.commands[key] == null && command is BeginInterval) {
                            val barrierPending = try {
                                coordinator.startBarrier()
                            } catch (_: Exception) {
                                true
                            }
                            if (barrierPending) {
                                return@update snapshot to (IntervalCommandResult(
                                    CommandDisposition.REFUSED,
                                    "start_fence_pending",
                                    snapshot.state.revision,
                                    durable = false,
                                ) to false)
                            }
                        }
                        if (snapshot.commands[key] == null) {
                            // A durable gate refusal is stored with this delivery's proof and
                            // reported as changed. A refusal that is not durable leaves the
                            // snapshot as it is.
                            coordinator.sessionGate(snapshot, command, sessionOwner)?.let { refusal ->
                                return@update if (refusal.durable) {
                                    snapshot.copy(commands = snapshot.commands + (key to CommandRecord(
                                        command,
                                        refusal,
                                        delivery.issuerProof,
                                    ))) to (refusal to true)
                                } else {
                                    snapshot to (refusal to false)
                                }
                            }
                        }
                        // The first begin or end for a session binds the session to its issuer.
                        // Later begin or end commands from a different issuer are refused as
                        // session_owner_conflict.
                        val claimsSession = command is BeginInterval || command is EndInterval
                        val owner = snapshot.sessionOwners[command.sessionId]
                        val after = if (claimsSession && owner != null && owner != command.issuerDeviceId) {
                            coordinator.refused(snapshot, "session_owner_conflict")
                        } else {
                            val bound = if (claimsSession && owner == null) {
                                snapshot.copy(sessionOwners = snapshot.sessionOwners + (command.sessionId to command.issuerDeviceId))
                            } else {
                                snapshot
                            }
                            when (command) {
                                is BeginInterval -> coordinator.begin(bound, command, instant).let { decision ->
                                    if (snapshot.commands[key] == null) {
                                        // admitOnArrival runs only on first arrival. A re-run of a
                                        // recorded PENDING_TIME begin keeps begin's decision
                                        // unchanged.
                                        coordinator.admitOnArrival(bound, decision, command, instant)
                                    } else {
                                        decision
                                    }
                                }
                                is EndInterval -> coordinator.end(bound, command, instant)
                                is SetCameraSettings -> {
                                    // Only the revision changes, for example from 7 to 8, which is
                                    // also reported as cameraRevision. The settings values are
                                    // applied to the coordinator after the update, below.
                                    val revision = bound.state.revision + 1L
                                    bound.copy(
                                        state = bound.state.copy(revision = revision),
                                    ) to IntervalCommandResult(
                                        CommandDisposition.ACCEPTED,
                                        cameraRevision = revision,
                                    )
                                }
                                is OpenSession, is CloseSession -> {
                                    val revision = bound.state.revision + 1L
                                    bound.copy(
                                        state = bound.state.copy(revision = revision),
                                    ) to IntervalCommandResult(
                                        CommandDisposition.ACCEPTED,
                                        cameraRevision = revision,
                                    )
                                }
                                is StopCamera -> {
                                    // The lock is held only to read pendingLocalStop. currentLocal
                                    // is true when the prepared local stop is still the pending
                                    // one, has been admitted, and carries this command.
                                    coordinator.safety.impl.lock()
                                    val currentLocal = try {
                                        coordinator.pendingLocalStop === localStop && localStop?.admitted == true && localStop.command == command
                                    } finally {
                                        coordinator.safety.impl.unlock()
                                    }
                                    // A stop that is not local is stale if it saw an older
                                    // revision than the stop fence. For example, seen 4 with fence
                                    // 5 is refused, while a current local stop always proceeds.
                                    if (!currentLocal && command.cameraRevisionSeen < bound.state.stopFenceRevision) {
                                        coordinator.refused(bound, "stale_camera_revision")
                                    } else {
                                        coordinator.stop(bound, instant)
                                    }
                                }
                            }
                        }
                        // Every path that reaches this line stores a record. An existing record
                        // keeps its original proof and admission revision. A new admission
                        // revision is set only for a first-arrival begin whose result is durable
                        // and not refused.
                        after.first.copy(commands = after.first.commands + (key to CommandRecord(
                            command = command,
                            result = after.second,
                            issuerProof = snapshot.commands[key].let { previous ->
                                if (previous != null) previous.issuerProof else delivery.issuerProof
                            },
                            admissionCameraRevision = snapshot.commands[key]?.admissionCameraRevision
                                ?: after.second.cameraRevision.takeIf {
                                    snapshot.commands[key] == null && command is BeginInterval && after.second.durable &&
                                        after.second.disposition != CommandDisposition.REFUSED
                                },
                        ))) to (after.second to true)
                    }
                } catch (cause: CancellationException) {
                    // On cancellation or failure, a settings command calls forgetSettings before
                    // rethrowing or refusing.
                    if (command is SetCameraSettings) coordinator.forgetSettings()
                    throw cause
                } catch (_: Exception) {
                    if (command is SetCameraSettings) coordinator.forgetSettings()
                    // The failure result has revision 0 and is not durable. For a local
                    // StopCamera, its reason tells whether the still-pending local stop had
                    // already requested a hardware stop.
                    coordinator.safety.impl.lock()
                    val hardwareStopRequested = try {
                        (if (coordinator.pendingLocalStop === localStop) localStop else null)
                            ?.hardwareStopRequested == true
                    } finally {
                        coordinator.safety.impl.unlock()
                    }
                    return IntervalCommandResult(
                        CommandDisposition.REFUSED,
                        if (command is StopCamera && localStop != null) {
                            if (hardwareStopRequested) "stop_not_durable_hardware_stop_requested" else "stop_not_durable_hardware_stop_failed"
                        } else {
                            "persistence_failure"
                        },
                        0L,
                        durable = false,
                    )
                }
                // Coordinator side effects run only after a committed change whose result was
                // accepted.
                if (changed && command is BeginInterval && result.disposition == CommandDisposition.ACCEPTED) coordinator.firstAccepted.add(command)
                if (changed && command is SetCameraSettings && result.disposition == CommandDisposition.ACCEPTED) {
                    coordinator.settings = CameraSettings(result.cameraRevision, command.audioEnabled)
                }
                // Under the lock, any active start is revoked. An emergency stop is requested
                // unless the local stop already asked for a hardware stop.
                if (changed && command is StopCamera && result.disposition == CommandDisposition.ACCEPTED) {
                    coordinator.safety.impl.lock()
                    try {
                        coordinator.activeStart?.revoke()
                        if (localStop?.hardwareStopRequested != true) coordinator.requestEmergencyStop()
                    } finally {
                        coordinator.safety.impl.unlock()
                    }
                }
                // This does not depend on changed, so an accepted replay also clears a pending
                // local stop, but only when that stop carries this command.
                if (command is StopCamera && result.disposition == CommandDisposition.ACCEPTED) {
                    coordinator.safety.impl.lock()
                    try {
                        if (coordinator.pendingLocalStop?.command == command) coordinator.pendingLocalStop = null
                    } finally {
                        coordinator.safety.impl.unlock()
                    }
                }
                if (changed) {
                    try {
                        // A failure in advance is rethrown, except after an accepted stop, where
                        // cancelStartAndStop runs instead and the result is still returned.
                        coordinator.advance(instant)
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (failure: Exception) {
                        if (command !is StopCamera || result.disposition != CommandDisposition.ACCEPTED) throw failure
                        coordinator.cancelStartAndStop()
                    }
                }
                // Pending starts are settled only after a committed, accepted StopCamera or
                // EndInterval.
                if (!changed || result.disposition != CommandDisposition.ACCEPTED || (command !is StopCamera && command !is EndInterval)) {
                    return result
                }
                try {
                    coordinator.settlePendingStarts(instant)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    // The accepted result stands even when settling fails.
                }
                return result
            }
}
