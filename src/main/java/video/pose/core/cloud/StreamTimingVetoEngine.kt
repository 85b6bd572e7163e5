/*
 * Sends one veto and maps each backend exception or answer to an outcome. The veto is first
 * encoded and its size checked against the wire limit, then sent through the backend. Only an
 * Accepted answer writes to the store, recording the time from the injected clock. If that write
 * fails, the result is LocalFailure, not a retry. Cancellation is rethrown at both catch sites so
 * that coroutine cancellation still propagates.
 */
package video.pose.core.cloud

import java.util.concurrent.CancellationException

/** Sends one stream veto and marks it acknowledged in the store once accepted. */
public class StreamTimingVetoEngine(
    private val store: StreamTimingVetoStore,
    private val backend: StreamTimingVetoBackend,
    private val nowEpochMs: () -> Long,
) {
    public suspend fun deliver(veto: StreamTimingVeto): StreamTimingVetoOutcome {
        val body = StreamTimingVetoWire.encode(veto)
        // The size is counted in UTF-8 bytes, not characters, so multibyte text can exceed 2,048
        // bytes with fewer characters. An oversized veto is refused without any network call.
        if (body.encodeToByteArray().size > StreamTimingVetoWire.MAX_BODY_BYTES) {
            return StreamTimingVetoOutcome.Refused("request_too_large")
        }
        val answer = try {
            backend.put(veto.streamId, body)
        } catch (error: CancellationException) {
            // This catch must come before the generic Exception catch, which would otherwise turn
            // cancellation into a RetryLater.
            throw error
        } catch (_: OriginalsAuthException) {
            return StreamTimingVetoOutcome.Blocked("credential_refused")
        } catch (error: OriginalsBackendException) {
            return StreamTimingVetoOutcome.RetryLater(error.code)
        } catch (error: Exception) {
            // Any other failure is retried, using the exception's simple class name as its code,
            // for example error:IOException.
            return StreamTimingVetoOutcome.RetryLater("error:${error::class.simpleName}")
        }
        return when (answer) {
            StreamTimingVetoAnswer.Accepted -> try {
                store.markAcknowledged(veto.streamId, nowEpochMs())
                StreamTimingVetoOutcome.Acknowledged
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                StreamTimingVetoOutcome.LocalFailure(
                    "mark_write:${error::class.simpleName}"
                )
            }
            StreamTimingVetoAnswer.WrongCamera -> StreamTimingVetoOutcome.WrongCamera
            is StreamTimingVetoAnswer.Refused -> StreamTimingVetoOutcome.Refused(answer.code)
        }
    }
}

/** What one [StreamTimingVetoEngine.deliver] came to. */
sealed interface StreamTimingVetoOutcome {
    data object Acknowledged : StreamTimingVetoOutcome
    data object WrongCamera : StreamTimingVetoOutcome
    data class Refused(val code: String) : StreamTimingVetoOutcome
    data class Blocked(val code: String) : StreamTimingVetoOutcome
    data class RetryLater(val code: String) : StreamTimingVetoOutcome
    data class LocalFailure(val code: String) : StreamTimingVetoOutcome
}
