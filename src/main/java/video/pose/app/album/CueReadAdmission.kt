/*
 * Tracks, for each shared cue identity, the latest head that was observed for the current
 * principal and read generation, and uses it to decide whether a local cue row may be read.
 * observe accepts a head only while its principal and generation are still current and its seq is
 * positive. A JsonNull value removes proofs, and an older seq from the same principal and
 * generation is refused. changed() drops every proof. Each real change bumps tick, exposed as
 * changes, so collectors know to ask canRead again. All three methods synchronize on the instance.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import video.pose.app.speech.SpeechPrincipal

/** 按主体与读取代次记录已观察到的共享提示卡头，用于判断本地行是否可读。 */
class CueReadAdmission(
    private val currentPrincipal: () -> SpeechPrincipal?,
    private val readGeneration: () -> Long,
) {
    /**
     * canRead compares this by full equality, so the row's seq and its parsed JSON must both match
     * what was observed.
     */
    private data class Head(
        val identity: SharedCueMetadata.Identity,
        val seq: Long,
        val value: JsonElement,
    )

    private data class Proof(
        val principal: SpeechPrincipal,
        val generation: Long,
        val head: Head,
    )

    /**
     * Holds at most one proof per identity, keyed by the identity taken from the decoded row id.
     */
    private val proofs = HashMap<SharedCueMetadata.Identity, Proof>()
    private val tick = MutableStateFlow(0L)
    val changes: StateFlow<Long> = tick

    @Synchronized
    fun changed() {
        // After this every row is unreadable until its head is observed again.
        proofs.clear()
        tick.value += 1
    }

    @Synchronized
    fun observe(
        principal: SpeechPrincipal?,
        generation: Long,
        key: ClipKey,
        item: String,
        value: JsonElement,
        seq: Long,
    ): Boolean {
        // Drops observations made for a principal or generation that is no longer current, and any
        // seq of zero or below.
        if (
            principal == null ||
            currentPrincipal() != principal ||
            readGeneration() != generation ||
            seq <= 0L
        ) {
            return false
        }
        val id = ClipMetadataItems.cueId(item) ?: return false
        if (key == ClipMetadataItems.CUE_KEY) return false
        // Removal: with a proof at seq 5, a null at seq 7 removes it, but a null at seq 3 keeps
        // it; either way it returns true.
        if (value is JsonNull) {
            val removed = proofs.entries.removeAll {
                it.key.key == key && it.key.id == id && it.value.head.seq <= seq
            }
            if (removed) tick.value += 1
            return true
        }
        // A value that fails to decode is refused instead of throwing.
        val row = runCatching {
            SharedCueMetadata.decode(
                key = key,
                id = id,
                value = value,
                owner = principal.deviceId,
            )
        }.getOrNull() ?: return false
        val identity = SharedCueMetadata.identity(row.id) ?: return false
        val head = Head(
            identity = identity,
            seq = seq,
            value = value,
        )
        val old = proofs[identity]
        // Only an older seq under the same principal and generation is refused; a proof from
        // another principal or generation is replaced whatever its seq, and an equal seq
        // overwrites.
        if (
            old != null &&
            old.principal == principal &&
            old.generation == generation &&
            old.head.seq > seq
        ) {
            return false
        }
        val proof = Proof(
            principal = principal,
            generation = generation,
            head = head,
        )
        // Re-observing an identical head does not bump tick.
        if (old != proof) {
            proofs[identity] = proof
            tick.value += 1
        }
        return true
    }

    @Synchronized
    fun canRead(row: CueCardRow, seq: Long): Boolean {
        val p = currentPrincipal() ?: return false
        val identity = SharedCueMetadata.identity(row.id) ?: return false
        // A missing sharedValueJson or unparsable JSON makes the row unreadable; the inner return
        // leaves canRead directly.
        val value = runCatching {
            Json.parseToJsonElement(row.sharedValueJson ?: return false)
        }.getOrNull() ?: return false
        val decoded = runCatching {
            SharedCueMetadata.decode(
                key = identity.key,
                id = identity.id,
                value = value,
                owner = row.owner,
            )
        }.getOrNull() ?: return false
        // Decoding the row's own JSON with its owner must rebuild the row exactly, so a local
        // field that differs from the shared value blocks reading.
        if (decoded != row) return false
        val proof = proofs[identity] ?: return false
        return proof.principal == p &&
            proof.generation == readGeneration() &&
            proof.head == Head(
                identity = identity,
                seq = seq,
                value = value,
            )
    }
}
