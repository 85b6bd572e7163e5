/*
 * Runs speech recognition request acquisition and settlement for whichever reader lifetime is
 * current. acquire runs one call at a time under a mutex: it checks the lifetime, verifies a
 * principal, validates an optional request id and reserves a row through the DAO. It rechecks the
 * lifetime after each suspending step, so a reader switch yields Abandoned. Thrown exceptions
 * become Transient, while cancellation propagates. settled completes the reserved row only if the
 * acknowledgement matches the attempt.
 */
package video.pose.app.speech

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SpeechRecognitionRequests(
    private val dao: SpeechRecognitionRequestDao,
    private val current: () -> SpeechReaderLifetime?,
    private val verifier: SpeechPrincipalVerifier? = null,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // Held for the whole of acquire; settled does not take it, so it can overlap an acquisition.
    private val mutex = Mutex()

    suspend fun acquire(
        source: SpeechSource,
        lifetime: SpeechReaderLifetime,
        requestedId: String? = null,
    ): SpeechRecognitionAcquire = mutex.withLock {
        if (current() != lifetime) return@withLock SpeechRecognitionAcquire.Abandoned
        val verification = try {
            // A missing verifier counts as a refusal, so no row is reserved without a verified
            // principal.
            verifier?.verifyPrincipal(lifetime)
                ?: SpeechPrincipalVerification.Refused("principal_verifier_missing")
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not turned into a Transient result like other
            // exceptions.
            throw error
        } catch (_: Exception) {
            return@withLock SpeechRecognitionAcquire.Transient
        }
        // The active reader may have changed while suspended.
        if (current() != lifetime) return@withLock SpeechRecognitionAcquire.Abandoned
        val principal = when (verification) {
            is SpeechPrincipalVerification.Verified -> {
                // Rejects a result issued for another lifetime, or a principal that does not match
                // this lifetime.
                if (verification.lifetime != lifetime || !verification.principal.matches(lifetime)) {
                    return@withLock SpeechRecognitionAcquire.Refused("principal_mismatch")
                }
                verification.principal
            }
            is SpeechPrincipalVerification.Refused ->
                return@withLock SpeechRecognitionAcquire.Refused(verification.reason)
            SpeechPrincipalVerification.Transient ->
                return@withLock SpeechRecognitionAcquire.Transient
            SpeechPrincipalVerification.Abandoned ->
                return@withLock SpeechRecognitionAcquire.Abandoned
        }
        // Checked only after verification, so an unverified caller gets the verification outcome
        // first.
        if (requestedId != null && !REQUEST_ID.matches(requestedId)) {
            return@withLock SpeechRecognitionAcquire.Refused("invalid_request_id")
        }
        val reservation = try {
            dao.reserve(
                lifetime.readerId,
                lifetime.identityEpoch,
                source.key,
                SpeechTranscriptsWire.sourceJson(source).toString(),
                principal,
                requestedId,
                nowMs(),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return@withLock SpeechRecognitionAcquire.Transient
        }
        // Rechecked after the DAO call so a reserved row is not handed to a reader that has since
        // been replaced.
        if (current() != lifetime) return@withLock SpeechRecognitionAcquire.Abandoned
        when (reservation) {
            is SpeechRequestReservation.Refused ->
                SpeechRecognitionAcquire.Refused(reservation.reason)
            is SpeechRequestReservation.Ready -> {
                // Request id and row key come from the stored row, not from requestedId.
                val row = reservation.row
                SpeechRecognitionAcquire.Ready(
                    SpeechRecognitionAttempt(
                        source = source,
                        requestId = row.requestId,
                        principal = principal,
                        lifetime = lifetime,
                        rowKey = SpeechRecognitionRowKey(row.readerId, row.epoch, row.sourceKey),
                    ),
                )
            }
        }
    }

    // True only when the lifetime is still current, the fetch acknowledges the attempt and exactly
    // one row is updated. Short-circuiting skips the DAO call when an earlier check fails.
    suspend fun settled(
        attempt: SpeechRecognitionAttempt,
        acknowledgement: SpeechFetch,
    ): Boolean = current() == attempt.lifetime &&
        acknowledgement.acknowledges(attempt) &&
        dao.completed(
            attempt.rowKey.readerId,
            attempt.rowKey.epoch,
            attempt.rowKey.sourceKey,
            SpeechTranscriptsWire.sourceJson(attempt.source).toString(),
            attempt.requestId,
            attempt.principal.deviceId,
            attempt.principal.accountId,
            attempt.principal.bindingVersion,
        ) == 1
}
