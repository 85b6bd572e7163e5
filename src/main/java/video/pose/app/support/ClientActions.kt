package video.pose.app.support

import kotlinx.serialization.json.JsonPrimitive

/**
 * The app-side executor for chat-suggested actions: it validates an
 * envelope, applies it under the host's serialization, stores a receipt
 * and reports the result.
 *
 * Each applied set writes a receipt carrying the result we set. A
 * delivery failure leaves the receipt unposted, so [flush] resends it.
 *
 * Undo is a CAS on the result, not a timer.
 */
class ClientActions(
    private val host: ClientActionHost,
    private val store: AckStore,
    private val remote: ChatActionsRemote,
    private val principal: () -> ActionPrincipal,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** What a stored row holds, the fields each operation needs. */
    data class Receipt(
        val id: String,
        val principal: ActionPrincipal,
        val ok: Boolean = false,
        val code: String? = null,
        val undo: Boolean = false,
        val sent: Boolean = false,
        /** Undo bookkeeping; null for rows that produce no result. */
        val key: String? = null,
        val previous: JsonPrimitive? = null,
        val resulting: JsonPrimitive? = null,
        val at: Long = 0,
    )

    sealed interface Outcome {
        data object Applied : Outcome
        data object Duplicate : Outcome
        data class Refused(
            val code: String,
            /** True when this refusal was stored and posted as a receipt. */
            val acked: Boolean,
        ) : Outcome
    }

    /** Last result code per action id. */
    private val lastCodes = HashMap<String, String>()

    fun lastCode(id: String): String? = lastCodes[id]

    /** Undo is offered only for an applied, not yet undone change by the current principal. */
    fun canUndo(id: String): Boolean {
        val receipt = store.get(id) ?: return false
        return receipt.ok &&
            !receipt.undo &&
            receipt.key != null &&
            receipt.principal == principal()
    }

    /** The whole path for one envelope; the effect runs under the host's serialization. */
    suspend fun apply(envelope: ClientEnvelope, currentTurn: String?): Outcome {
        // Any stored row, including an acked refusal, makes a later copy of this id a Duplicate.
        // An unacked principal_changed refusal stores nothing, so the same id can still apply
        // later.
        if (store.get(envelope.id) != null) return Outcome.Duplicate

        if (principal() != envelope.principal) {
            return refuse(envelope, "principal_changed", ack = false)
        }
        // Only an envelope from the current turn may apply.
        if (currentTurn == null || envelope.turn != currentTurn) {
            return refuse(envelope, "turn_superseded", ack = true)
        }
        // The bound is inclusive: at exactly expiresAt the action has already expired.
        if (clock() >= envelope.expiresAt) {
            return refuse(envelope, "action_expired", ack = true)
        }

        val record = host.serialized {
            applyNow(envelope)
        } ?: Receipt(  // null: a recording is active
            id = envelope.id,
            principal = envelope.principal,
            code = "recording_active",
            at = clock(),
        )
        store.put(record)
        // An applied record has a null code, so only failure codes are written here.
        record.code?.let { lastCodes[envelope.id] = it }
        post(record)

        // A refused record always sets a code, so the "failed" fallback is only a default.
        return if (record.ok) Outcome.Applied
        else Outcome.Refused(record.code ?: "failed", acked = true)
    }

    /** Capture the previous value, write, and capture the result, all
     * under the host's serialization. */
    private suspend fun applyNow(envelope: ClientEnvelope): Receipt {
        val base = Receipt(envelope.id, envelope.principal, at = clock())
        return when (envelope.tool) {
            "set_setting" -> applySetting(envelope, base)
            "retry_upload" -> {
                // A retry receipt carries no key, so canUndo never offers undo for it.
                if (host.retryUpload(envelope.args)) {
                    base.copy(ok = true, code = null)
                } else {
                    base.copy(code = "not_on_this_device")
                }
            }
            else -> base.copy(code = "tool_unknown")
        }
    }

    private fun applySetting(envelope: ClientEnvelope, base: Receipt): Receipt {
        // The key must be a JSON string. A numeric or boolean key counts as invalid_args.
        val key = (envelope.args["key"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val value = envelope.args["value"] as? JsonPrimitive
        if (key == null || value == null) return base.copy(code = "invalid_args")
        return when (host.support(key)) {
            SettingSupport.NOT_ON_THIS_DEVICE -> base.copy(code = "not_on_this_device")
            SettingSupport.UNKNOWN -> base.copy(code = "invalid_args")
            SettingSupport.APPLIES -> {
                // Without a readable previous value nothing is written, so every applied setting
                // has something to restore.
                val previous = host.read(key) ?: return base.copy(code = "invalid_args")
                if (!host.write(key, value)) return base.copy(code = "invalid_args")
                // Record what we actually set (normalized), not what was
                // asked, so undo can CAS against reality.
                val resulting = host.read(key) ?: value
                base.copy(ok = true, key = key, previous = previous, resulting = resulting)
            }
        }
    }

    /**
     * Records the refusal code; an acked refusal is also stored and posted
     * as a receipt.
     */
    private suspend fun refuse(envelope: ClientEnvelope, code: String, ack: Boolean): Outcome {
        lastCodes[envelope.id] = code
        if (ack) {
            val record = Receipt(
                id = envelope.id,
                principal = envelope.principal,
                code = code,
                at = clock(),
            )
            store.put(record)
            post(record)
        }
        return Outcome.Refused(code, ack)
    }

    /**
     * Undo: restores the captured previous value only if the setting still
     * holds the result this action set.
     */
    suspend fun undo(id: String): Outcome {
        val receipt = store.get(id) ?: return Outcome.Refused("action_unknown", acked = false)
        if (!receipt.ok || receipt.undo || receipt.key == null || receipt.previous == null) {
            return Outcome.Refused("undo_conflict", acked = false)
        }
        if (principal() != receipt.principal) {
            return Outcome.Refused("principal_changed", acked = false)
        }
        val code = host.serialized {
            // Compare-and-set: the previous value is restored only while the setting still equals
            // the value this action left. Any later change yields undo_conflict.
            if (host.read(receipt.key) == receipt.resulting &&
                host.restore(receipt.key, receipt.previous)
            ) OK else "undo_conflict"
        } ?: "recording_active"
        if (code != OK) {
            lastCodes[id] = code
            return Outcome.Refused(code, acked = false)
        }
        // Resetting sent makes the undo receipt post again under the same id. The refreshed time
        // also restarts the KEEP_MS window.
        val record = receipt.copy(undo = true, sent = false, at = clock())
        store.put(record)
        post(record)
        return Outcome.Applied
    }

    /**
     * Posts unsent receipts of the current principal, dropping receipts of
     * other principals and receipts older than [KEEP_MS].
     */
    suspend fun flush() {
        val principal = principal()
        for (receipt in store.all()) {
            // After a principal switch, the other principal's receipts are deleted rather than
            // posted.
            if (receipt.principal != principal) { store.remove(receipt.id); continue }
            // Age counts from the last apply or undo, not from the first delivery.
            if (clock() - receipt.at > KEEP_MS) { store.remove(receipt.id); continue }
            if (!receipt.sent) post(receipt)
        }
    }

    /**
     * Marks the receipt sent only once the remote gave a definite answer
     * (a card or a 4xx refusal); anything else resends on the next flush.
     */
    private suspend fun post(receipt: Receipt) {
        val answer = remote.result(receipt.id, receipt.ok, receipt.code, receipt.undo)
        // A 5xx, a network failure or any other answer leaves sent false, so flush retries it.
        val definitive = answer is ActionAnswer.Card ||
            (answer is ActionAnswer.Refused && answer.status in 400..499)
        if (definitive) store.put(receipt.copy(sent = true))
    }

    companion object {
        /**
         * 7 days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val KEEP_MS = 7L * 24 * 60 * 60 * 1000
        private const val OK = "ok"
    }
}
