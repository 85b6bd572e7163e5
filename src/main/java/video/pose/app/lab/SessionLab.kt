package video.pose.app.lab

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.rider.RiderControl
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.OpenSession
import video.pose.core.interval.RiderSessionRecord
import video.pose.core.media.ReceiverCapabilities

/**
 * The Rider's developer-only session controls: the same `OPEN` and `CLOSE`
 * as on the normal screen, made addressable so they can be performed and
 * verified from a shell.
 *
 * Nothing here declares anything; [open] and [close] issue the command the
 * normal way and then wait, for the one OPEN or CLOSE they issued, until the
 * camera's durable result has been recorded or an explicit timeout elapses.
 * A timeout cancels nothing: the command stays pending and is retried
 * normally, so it only means that no durable camera result has been recorded
 * yet.
 */
class SessionLab(
    private val rider: RiderControl,
    private val session: suspend (String) -> RiderSessionRecord?,
    private val fingerprintNow: () -> String,
    private val log: (String) -> Unit,
) {
    /**
     * UNANSWERED covers both a timeout and the Rider moving to another session while waiting;
     * neither one cancels the command.
     */
    enum class Outcome { ACCEPTED, UNANSWERED, CAMERA_REFUSED, NOT_ALLOWED, PRESS_REFUSED }

    suspend fun status(): String {
        val view = rider.computed()
        // A failing session read leaves record null, so the status line prints "-" for its fields
        // instead of failing.
        val record = view.sessionId?.let { runCatching { session(it) }.getOrNull() }
        val declared = declared(record)
        val now = fingerprintNow()
        val fingerprint = declared.receiver?.fingerprint
        val line =
            "status session=${view.sessionId ?: "none"} state=${view.session} " +
                "closed=${record?.closed ?: "-"} targets=${record?.targets?.sorted() ?: "-"} " +
                "selected=${view.selected ?: "-"} open=${openState(view)} openAck=${view.acks.open ?: "-"} " +
                "closeAck=${view.acks.close ?: "-"} " +
                "receiver=${if (declared.present == true) "declared" else if (declared.present == false) "absent" else "unreadable"} " +
                "openFingerprint=${short(fingerprint)} nowFingerprint=${short(now)} " +
                "sameDeclaration=${declared.receiver?.let { it.fingerprint == now } ?: "-"} run=${view.run?.runId ?: "none"} " +
                "runActive=${view.runActive} endRequested=${view.endRequested} " +
                "runUnresolved=${unresolved(view)} retired=${view.sessionRetired} valid=${view.valid} restartRequired=${view.restartRequired}"
        log(line)
        return line
    }

    /** Whether the current view allows a command; logs why not. */
    private fun usable(command: String, view: RiderControl.View): Boolean {
        when {
            // Checked before validity, so a restart-required view reports that reason even when
            // Room is also unreadable.
            view.restartRequired -> {
                log("$command not_allowed reason=restart_required (control access changed; reopen the app)")
                return false
            }
            !view.valid -> {
                log("$command not_allowed reason=status_unavailable (Room could not be read)")
                return false
            }
            else -> return true
        }
    }

    /**
     * Close-and-wait, in one step.
     *
     * Never ends a run and never closes while a run is still active or its
     * END can still be retried (`not_allowed reason=run_unresolved`).
     */
    suspend fun close(waitMs: Long): Outcome {
        val before = rider.computed()
        if (!usable("close", before)) return Outcome.NOT_ALLOWED
        val id = before.sessionId
            ?: return run {
                log("close not_allowed reason=no_session")
                Outcome.NOT_ALLOWED
            }
        // An already closed session is reported as accepted without pressing CLOSE again.
        if (before.session == RiderControl.Session.CLOSED) {
            log("close accepted session=$id closeAck=${before.acks.close} (already closed; the camera's durable result accepted the CLOSE)")
            return Outcome.ACCEPTED
        }
        // CLOSE is refused while a run is active or its END can still be retried, so closing never
        // strands a run.
        if (unresolved(before)) {
            log(
                "close not_allowed reason=run_unresolved session=$id run=${before.run?.runId} runActive=${before.runActive} " +
                    "endRequested=${before.endRequested} endAck=${before.acks.end ?: "-"} (stop the recording and wait for the camera's outcome; nothing was ended or closed here)",
            )
            return Outcome.NOT_ALLOWED
        }
        rider.close().join()
        val after = rider.computed()
        val stored = runCatching { session(id) }.getOrNull()
        // Success is judged by the stored record, not the view: a missing record or one not marked
        // closed means the press did not durably save the CLOSE.
        if (after.refusal != null || stored == null || !stored.closed) {
            log(
                "close press_refused session=$id refusal=${after.refusal ?: "-"} " +
                    "notice=${after.notice ?: "-"} current=${after.sessionId ?: "none"}",
            )
            return Outcome.PRESS_REFUSED
        }
        // The press may leave the Rider on another session; waiting on the view would then watch
        // the wrong one.
        if (after.sessionId != id) {
            log("close unwatched session=$id current=${after.sessionId ?: "none"} (the CLOSE is saved and stays pending normally; the Rider's current session is now another un-closed one; send status)")
            return Outcome.UNANSWERED
        }
        val targets = stored.targets.sorted()
        // Integer division in the log: a waitMs of 1500 prints "1 s".
        log(
            "close committed session=$id targets=$targets closeAck=${after.acks.close} " +
                "(saved and offered on the normal routes; waiting up to ${waitMs / 1000} s for the camera's durable result)",
        )
        // Holds the last logged ack, so each change is logged once, and an unchanged first
        // emission is not logged.
        var reported = after.acks.close
        // first only returns a non-null View, so a null here can only mean the timeout elapsed.
        val stopped = withTimeoutOrNull(waitMs) {
            rider.view.first {
                // A session change ends the wait at once; the check after the wait reports it as
                // unwatched.
                if (it.sessionId != id) return@first true
                if (it.acks.close != reported) {
                    reported = it.acks.close
                    log("close progress session=$id closeAck=$reported")
                }
                // Only a CLOSED session or a camera-refused CLOSE ack ends the wait for the same
                // session.
                it.session == RiderControl.Session.CLOSED ||
                    it.acks.close == RiderControl.Ack.CAMERA_REFUSED
            }
        }
        if (stopped == null) {
            log(
                "close unanswered session=$id closeAck=$reported after ${waitMs / 1000} s (no durable camera result yet; " +
                    "the CLOSE stays pending and is retried normally; send close again to offer it again and keep waiting)",
            )
            return Outcome.UNANSWERED
        }
        if (stopped.sessionId != id) {
            log("close unwatched session=$id current=${stopped.sessionId ?: "none"} (the Rider's current session changed; the CLOSE stays pending normally; send status)")
            return Outcome.UNANSWERED
        }
        // For the same session the wait stops only on CLOSED or a refused ack, so anything not
        // CLOSED here is the camera's refusal.
        return when (stopped.session) {
            RiderControl.Session.CLOSED -> {
                log(
                    "close accepted session=$id closeAck=${stopped.acks.close} " +
                        "route=${stopped.resultRoute ?: "-"} " +
                        "(the camera's durable result accepted the CLOSE)",
                )
                Outcome.ACCEPTED
            }
            else -> {
                log("close camera_refused session=$id status=\"${stopped.status}\"")
                Outcome.CAMERA_REFUSED
            }
        }
    }

    /**
     * Open-and-wait for the declaration the process currently holds.
     *
     * Whether the issued OPEN carries this phone's declaration is read from
     * the session's OPEN proof by [declared], not assumed.
     */
    suspend fun open(waitMs: Long): Outcome {
        val before = rider.computed()
        if (!usable("open", before)) return Outcome.NOT_ALLOWED
        val previous = before.sessionId ?: return run {
            log("open not_allowed reason=no_closed_session (this process holds no closed session, as after an app restart; choosing the camera on the screen issues the normal OPEN)")
            Outcome.NOT_ALLOWED
        }
        val this_ = fingerprintNow()
        val record = runCatching { session(previous) }.getOrNull()
        when (before.session) {
            RiderControl.Session.CLOSED -> {
                // A closed session is reopened only for the single camera it
                // was opened for, and only if that camera is still selected.
                val target = record?.targets?.singleOrNull()
                // singleOrNull gives null for zero or several targets, so a multi-camera session
                // is never reopened here.
                if (target == null || target != before.selected) {
                    log(
                        "open not_allowed reason=camera_mismatch session=$previous " +
                            "targets=${record?.targets?.sorted() ?: "-"} selected=${before.selected ?: "-"}",
                    )
                    return Outcome.NOT_ALLOWED
                }
            }
            RiderControl.Session.CLOSING -> {
                log(
                    "open not_allowed reason=close_not_accepted session=$previous closeAck=${before.acks.close ?: "-"} " +
                        "(the camera's durable result has not accepted the CLOSE; send close to offer it again)",
                )
                return Outcome.NOT_ALLOWED
            }
            else -> {
                // this_ is never null, so a missing or unreadable declaration always fails this
                // check, like one from another build.
                if (declared(record).receiver?.fingerprint != this_) {
                    // An un-closed session is only kept if its OPEN already
                    // carries this phone's current declaration.
                    log(
                        "open not_allowed reason=session_not_closed session=$previous state=${before.session} " +
                            "receiver=${if (declared(record).present == true) "declared_other_build" else "absent"} (send close first)",
                    )
                    return Outcome.NOT_ALLOWED
                }
                // Only an OPEN session returns without a press; other un-closed states with a
                // matching declaration press OPEN again.
                if (before.session == RiderControl.Session.OPEN) {
                    log("open accepted session=$previous camera=${before.selected ?: "-"} receiver=declared fingerprint=${short(this_)} (already open)")
                    return Outcome.ACCEPTED
                }
            }
        }
        rider.open().join()
        val after = rider.computed()
        val id = after.sessionId
        val issued = id?.let { runCatching { session(it) }.getOrNull() }
        // Reopening a closed session must leave the Rider on a different session.
        val promoted = before.session != RiderControl.Session.CLOSED || id != previous
        if (after.refusal != null || id == null || issued == null ||
            issued.closed || !promoted
        ) {
            log(
                "open press_refused refusal=${after.refusal ?: "-"} notice=${after.notice ?: "-"} " +
                    "current=${id ?: "none"} state=${after.session}",
            )
            return Outcome.PRESS_REFUSED
        }
        // The declaration is read back from the issued OPEN's proof rather than assumed from
        // fingerprintNow.
        val receiver = declared(issued).receiver
        if (receiver == null || receiver.fingerprint != this_) {
            // The issued OPEN carries no declaration, or one that differs
            // from this phone's current one.
            val present = receiver != null
            log(
                "open undeclared session=$id targets=${issued.targets?.sorted()} " +
                    "receiver=${if (present) "declared_other_build" else "absent"} " +
                    "openFingerprint=${short(receiver?.fingerprint)} nowFingerprint=${short(this_)} " +
                    "(this OPEN does not carry this phone's declaration: the camera will select no stream for it; send status)",
            )
            return Outcome.PRESS_REFUSED
        }
        log(
            "open committed session=$id camera=${issued.targets?.singleOrNull() ?: issued.targets?.sorted()} previous=${if (id == previous) "-" else previous} " +
                "receiver=declared fingerprint=${short(receiver.fingerprint)} catalog=${receiver.catalogVersion} " +
                "supported=${receiver.supported.size} aac=${receiver.aac} openAck=${after.acks.open ?: "-"} " +
                "(waiting up to ${waitMs / 1000} s for the camera's durable result)",
        )
        var reported = after.acks.open
        val stopped = withTimeoutOrNull(waitMs) {
            rider.view.first {
                if (it.sessionId != id) return@first true
                if (it.acks.open != reported) {
                    reported = it.acks.open
                    log("open progress session=$id openAck=$reported")
                }
                // REFUSED is the other stop state; with the same session id, the else branch below
                // can only mean refusal.
                it.session == RiderControl.Session.OPEN ||
                    it.session == RiderControl.Session.REFUSED
            }
        }
        if (stopped == null) {
            log(
                "open unanswered session=$id openAck=$reported after ${waitMs / 1000} s (no durable camera result yet; " +
                    "the OPEN stays pending and is retried normally; send open again to offer it again and keep waiting)",
            )
            return Outcome.UNANSWERED
        }
        if (stopped.sessionId != id) {
            log("open unwatched session=$id current=${stopped.sessionId ?: "none"} (the Rider's current session changed; send status)")
            return Outcome.UNANSWERED
        }
        return when (stopped.session) {
            RiderControl.Session.OPEN -> {
                log(
                    "open accepted session=$id camera=${issued.targets?.singleOrNull() ?: issued.targets?.sorted()} openAck=${stopped.acks.open} " +
                        "route=${stopped.resultRoute ?: "-"} receiver=declared fingerprint=${short(receiver.fingerprint)} " +
                        "(the camera's durable result accepted the OPEN)",
                )
                Outcome.ACCEPTED
            }
            else -> {
                log("open camera_refused session=$id status=\"${stopped.status}\"")
                Outcome.CAMERA_REFUSED
            }
        }
    }

    /**
     * The receiver declaration carried by the session's first OPEN intent,
     * decoded from its canonical command.
     *
     * A session with no OPEN, or a command that fails to decode or is not an
     * [OpenSession], gives [Declared.present] `null` ("unreadable"); only a
     * decoded command settles whether a declaration is present.
     */
    private fun declared(record: RiderSessionRecord?): Declared {
        // Only the first OPEN intent is read; later intents do not change the result.
        val proof = record?.openIntents?.firstOrNull()?.proof
            ?: return Declared(present = null, receiver = null)
        val open = runCatching { IntervalCommandWire.decode(proof.canonicalCommand) }.getOrNull()
            as? OpenSession ?: return Declared(present = null, receiver = null)
        return Declared(present = open.receiver != null, receiver = open.receiver)
    }

    private class Declared(val present: Boolean?, val receiver: ReceiverCapabilities?)

    /**
     * Any ack other than none, camera-accepted or camera-refused is shown as "opening".
     */
    private fun openState(view: RiderControl.View): String = when (view.acks.open) {
        null -> "none"
        RiderControl.Ack.CAMERA_ACCEPTED -> "open"
        RiderControl.Ack.CAMERA_REFUSED -> "refused"
        else -> "opening"
    }

    /** A run that is still active or whose END can still be retried. */
    private fun unresolved(view: RiderControl.View): Boolean =
        view.runActive || view.canRetryEnd

    /**
     * Keeps the first 12 characters for the log; shorter strings print whole, and null prints "-".
     */
    private fun short(fingerprint: String?): String = fingerprint?.take(12) ?: "-"
}
