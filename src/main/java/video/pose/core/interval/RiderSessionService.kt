/*
 * Issues signed open and close commands for a rider session, one per target camera, and records
 * them through the journal, validating every record written or read against the issuer public key
 * and this owner device. open mints a session id and commits open intents, extend appends one
 * camera to an open session, and close issues close intents for the current targets. When a
 * journal write throws, the service re-reads the session and returns the stored record if the
 * write evidently landed, so a lost acknowledgement does not surface as an error. Cancellation is
 * rethrown in every catch rather than treated as a failure.
 */
package video.pose.core.interval

import java.util.concurrent.CancellationException
import video.pose.core.crypto.P256KeyPair
import video.pose.core.media.ReceiverCapabilities

/** Coordinates expected rider-session state with its durable journal. */
class RiderSessionService(
    private val ownerDeviceId: String,
    private val journal: RiderSessionJournal,
    private val nonce: SessionNonceFactory,
    private val ids: CommandIdFactory,
    private val issuerKey: P256KeyPair,
    private val receiver: suspend () -> ReceiverCapabilities? = { null },
) {
    sealed interface Extension {
        data class Extended(
            val record: RiderSessionRecord,
            val added: RiderDeliveryIntent,
        ) : Extension

        data class NotExtendable(val reason: String) : Extension
    }

    suspend fun open(targets: Set<String>): RiderSessionRecord {
        // Allows 1 to 11 targets, each a valid id; the Set rules out duplicates.
        require(targets.size in 1..11 && targets.all { V2Ids.isValidId(it) })
        val sessionId = SessionIds.mint(ownerDeviceId, nonce.create())
        val declared = receiver()
        // Sorting fixes the intent order, which matters because commit requires the journal to
        // return exactly this list; the receiver declaration is read once and shared by every
        // intent.
        val intents = targets.sorted().map { target ->
            intent(OpenSession(ids.create(), ownerDeviceId, target, sessionId, declared))
        }
        return commit(sessionId, intents, closing = false)
    }

    // Resubmits the intents already stored, with the same command ids and proofs, so commit's
    // equality check can pass on a retry.
    suspend fun retryOpen(sessionId: String): RiderSessionRecord {
        val open = checkNotNull(read(sessionId)) { "session_not_open" }
        return commit(sessionId, open.openIntents, closing = false)
    }

    suspend fun extend(expected: RiderSessionRecord, camera: String): Extension {
        require(V2Ids.isValidId(camera))
        val sessionId = expected.sessionId
        val stored = checkNotNull(read(sessionId)) { "session_not_open" }
        // If stored is expected plus one intent for this camera, an earlier call already succeeded
        // and that intent is returned; for example, 3 expected intents and 4 stored ones with the
        // last targeting camera give Extended.
        appended(stored, expected, camera)?.let { return Extension.Extended(stored, it) }
        if (stored.closed) return Extension.NotExtendable("session_closed")
        // Otherwise the caller's view must match the stored intents exactly, or the call throws
        // IllegalStateException.
        check(stored.openIntents == expected.openIntents) { "session changed" }
        require(camera !in stored.targets)
        if (stored.targets.size >= 11) return Extension.NotExtendable("target_limit")
        val opens = stored.openIntents.map {
            IntervalCommandWire.decode(it.proof.canonicalCommand) as OpenSession
        }
        // Any open command that carries a camera context blocks extension.
        if (opens.any { StageEProtocol.contextOf(it) != null }) {
            return Extension.NotExtendable("camera_context")
        }
        val declared = receiver()
        // The new intent must carry the same receiver declaration as the existing ones.
        if (opens.any { it.receiver != declared }) {
            return Extension.NotExtendable("declaration_changed")
        }
        val added = intent(OpenSession(ids.create(), ownerDeviceId, camera, sessionId, declared))
        return try {
            val record = journal.append(sessionId, stored.openIntents, added)
                .validate(issuerKey.publicSpki)
            require(record.sessionId == sessionId && record.ownerDeviceId == ownerDeviceId)
            require(record.openIntents == stored.openIntents + added) {
                "journal changed issuance proofs"
            }
            Extension.Extended(record, added)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // The append may have been stored even though the call failed; re-read to find out.
            val reloaded = try {
                read(sessionId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                null
            }
            // Succeeds only when the reloaded record is stored plus exactly this added intent,
            // with the same id and proof; otherwise the original failure is rethrown.
            if (reloaded != null && appended(reloaded, stored, camera) == added) {
                Extension.Extended(reloaded, added)
            } else throw failure
        }
    }

    private fun appended(
        stored: RiderSessionRecord,
        expected: RiderSessionRecord,
        camera: String,
    ): RiderDeliveryIntent? {
        // Returns the last stored intent only when stored is expected with exactly one intent
        // appended and that intent targets camera, else null.
        if (stored.openIntents.size != expected.openIntents.size + 1 ||
            stored.openIntents.dropLast(1) != expected.openIntents
        ) return null
        return stored.openIntents.last().takeIf { it.targetCameraId == camera }
    }

    suspend fun close(sessionId: String): RiderSessionRecord {
        // Each attempt re-reads the session and issues fresh close intents for its current
        // targets; 11 attempts that each saw the targets change end in session_changing.
        repeat(11) {
            val open = checkNotNull(read(sessionId)) { "session_not_open" }
            // An already closed session is returned as is, so repeated close calls are harmless.
            if (open.closed) return open
            val intents = open.targets.sorted().map { target ->
                intent(CloseSession(ids.create(), ownerDeviceId, target, sessionId))
            }
            try {
                return commit(sessionId, intents, closing = true)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                val current = try {
                    read(sessionId)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    null
                }
                // Retry only when the session is still open but its targets changed meanwhile.
                if (current == null || current.closed || current.targets == open.targets) throw failure
            }
        }
        error("session_changing")
    }

    suspend fun read(sessionId: String): RiderSessionRecord? {
        // The session id must name this owner before the journal is asked, and the returned
        // record's owner is checked after validation.
        require(SessionIds.ownerOf(sessionId) == ownerDeviceId)
        return journal.read(sessionId)?.validate(issuerKey.publicSpki)
            ?.also { require(it.ownerDeviceId == ownerDeviceId) }
    }

    /** Bounded, ordered enumeration of this owner's sessions after [afterSessionId]. */
    suspend fun sessionsAfter(
        afterSessionId: String? = null,
        limit: Int = 128,
    ): List<RiderSessionRecord> {
        require(limit in 1..128)
        val page = journal.sessionsAfter(afterSessionId, limit)
        // The journal must respect limit and return strictly ascending ids past the cursor, so
        // passing the last id of a page fetches the next; any violation throws.
        require(page.size <= limit)
        var previous = afterSessionId
        for (record in page) {
            require(
                record.ownerDeviceId == ownerDeviceId &&
                    (previous == null || record.sessionId > previous)
            )
            record.validate(issuerKey.publicSpki)
            previous = record.sessionId
        }
        return page
    }

    private fun intent(command: IntervalCommand): RiderDeliveryIntent =
        RiderDeliveryIntent(
            command.key,
            targetCameraId = command.cameraId,
            proof = IntervalIssuerProof.issue(command, issuerKey),
        )

    private suspend fun commit(
        sessionId: String,
        intents: List<RiderDeliveryIntent>,
        closing: Boolean,
    ): RiderSessionRecord = try {
        val stored = (if (closing) journal.close(sessionId, intents)
        else journal.open(sessionId, intents)).validate(issuerKey.publicSpki)
        require(stored.sessionId == sessionId && stored.ownerDeviceId == ownerDeviceId)
        // Close checks closeIntents and open checks openIntents, so the journal must store exactly
        // the issued proofs in this order.
        val issued = if (closing) stored.closeIntents else stored.openIntents
        require(issued == intents) { "journal changed issuance proofs" }
        stored
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        val record = try {
            read(sessionId)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            null
        }
        // After a failure, close counts as done if the re-read record is closed, and open if its
        // open intents equal the issued list; anything else rethrows the original failure.
        if (record == null || closing && !record.closed ||
            !closing && record.openIntents != intents
        ) throw failure else record
    }
}
