package video.pose.app.speech

import java.util.UUID

/**
 * Room DAO of speech_recognition_requests_v1: one request row per reader, identity epoch and
 * source. SpeechRecognitionRequestDao_Impl runs the queries and runs [reserve] in one transaction.
 */
abstract class SpeechRecognitionRequestDao {
    abstract suspend fun put(row: SpeechRecognitionRequestRow)

    /**
     * Hands back the pending row of this principal, or stores a new pending one under [newId]
     * (a fresh id when null). Refused while the source has a pending row of an unknown or another
     * principal, more than one of this principal's, or when [newId] names another pending or an
     * already settled request.
     */
    open suspend fun reserve(
        reader: String,
        localEpoch: Long,
        source: String,
        sourceJson: String,
        principal: SpeechPrincipal,
        newId: String?,
        at: Long,
    ): SpeechRequestReservation {
        val (device, account, binding) = principal
        if (unknownPending(reader, source) != null) return SpeechRequestReservation.Refused("principal_unknown")
        if (otherPending(reader, source, device, account, binding) != null) {
            return SpeechRequestReservation.Refused("principal_changed")
        }
        val pending = knownPending(reader, source, device, account, binding)
        if (pending.size > 1) return SpeechRequestReservation.Refused("pending_ambiguous")
        pending.singleOrNull()?.let { row ->
            return if (newId == null || newId == row.requestId) SpeechRequestReservation.Ready(row)
            else SpeechRequestReservation.Refused("pending_other_request")
        }
        if (newId != null && knownSettled(reader, source, device, account, binding)?.requestId == newId) {
            return SpeechRequestReservation.Refused("request_settled")
        }
        val row = SpeechRecognitionRequestRow(
            reader, localEpoch, source, sourceJson, newId ?: UUID.randomUUID().toString(), true, at,
            device, account, binding,
        )
        put(row)
        return SpeechRequestReservation.Ready(row)
    }

    abstract suspend fun row(reader: String, epoch: Long, source: String): SpeechRecognitionRequestRow?

    abstract suspend fun backupPage(
        reader: String,
        afterSource: String?,
        afterEpoch: Long,
        limit: Int,
    ): List<SpeechRecognitionRequestRow>

    abstract suspend fun unknownPending(reader: String, source: String): SpeechRecognitionRequestRow?

    abstract suspend fun otherPending(
        reader: String, source: String, device: String, account: String, binding: Long,
    ): SpeechRecognitionRequestRow?

    abstract suspend fun knownPending(
        reader: String, source: String, device: String, account: String, binding: Long,
    ): List<SpeechRecognitionRequestRow>

    abstract suspend fun knownSettled(
        reader: String, source: String, device: String, account: String, binding: Long,
    ): SpeechRecognitionRequestRow?

    abstract suspend fun completed(
        reader: String,
        epoch: Long,
        source: String,
        sourceJson: String,
        id: String,
        device: String,
        account: String,
        binding: Long,
    ): Int
}
