package video.pose.core.command

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import video.pose.core.crypto.CanonicalJson
import video.pose.core.crypto.Crypto
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

/**
 * Seals and verifies a STOP_RUN notification carried on the realtime (RTM) plane.
 *
 * This layer is pure (no SDK, no I/O): it builds the sealed envelope and verifies it.
 */
public object RtmCommandSeal {

    /**
     * How far, in either direction, a command's `acceptedAt` may lie from the receiver's
     * clock before the envelope is rejected as stale.
     */
    public const val MAX_ACCEPTANCE_AGE_MS: Long = 10 * 60_000L

    // Domain-separation prefixes so this MAC can never be confused with other MACs.
    private val KEY_LABEL: ByteArray = "app.example rtm command key v1".encodeToByteArray()
    private val MAC_LABEL: ByteArray = "app.example rtm command v1".encodeToByteArray()

    /**
     * Seal a durably-accepted STOP_RUN for one worker. Returns null unless every
     * precondition holds — so an unaccepted command, or one not targeting [target],
     * is never sealed.
     */
    public fun seal(
        record: ControlCommandRecord,
        accepted: CommandProjection,
        target: String,
        ltk: ByteArray,
    ): SealedCommand? {
        if (record.type != "STOP_RUN") return null
        // Only a command that has been durably accepted may be sealed.
        if (!accepted.durablyAccepted) return null
        // The issuer is the record's owner; the accept timestamp is what the receiver freshness-checks.
        val acceptedAt = accepted.acceptedAt ?: return null
        val issuer = record.ownerDeviceId
        if (target == issuer) return null // a device never self-targets
        // The projection must describe this very record, or its accept data would be sealed under
        // another command.
        if (accepted.key != record.key || accepted.type != record.type) return null
        if (target !in record.targets) return null

        // The mac field is left empty here because the tag never covers it; it is filled in only
        // after computing.
        val unsealed = SealedCommand(
            target = target,
            issuer = issuer,
            epoch = accepted.epoch,
            acceptedAt = acceptedAt,
            seq = accepted.seq,
            payload = record.payload,
            mac = "",
        )
        // Targets are sorted so their listed order never changes the tag; macValid sorts the
        // hint's targets the same way.
        val macB64 = mac(
            ltk, record.sessionId, record.runId, record.commandId,
            record.type, record.targets.sorted(), unsealed,
        )
        return unsealed.copy(mac = toBase64(macB64))
    }

    /**
     * Open (verify) an RTM-delivered envelope: it must pass every [rejection] check, including
     * freshness against [now], and carry a valid MAC. Returns the pending [CommandProjection],
     * or null.
     */
    public fun open(
        hint: CommandHint,
        sealed: SealedCommand,
        selfDeviceId: String,
        ltk: ByteArray,
        now: Long,
    ): CommandProjection? {
        // Field checks run before the MAC, and both must pass to yield a projection.
        if (rejection(hint, sealed, selfDeviceId, now) != null) return null
        if (!macValid(hint, sealed, ltk)) return null
        return CommandProjection(
            sessionId = hint.sessionId, runId = hint.runId,
            commandId = hint.commandId, epoch = sealed.epoch,
            issuerDeviceId = sealed.issuer, type = hint.type, payload = sealed.payload,
            targets = hint.targets.toSet(),
            state = "PENDING",
            seq = sealed.seq,
            // Propagate the accept clock so the receiver can freshness-check the envelope.
            acceptedAt = sealed.acceptedAt,
        )
    }

    /** Why a sealed envelope is not openable for [selfDeviceId], or null if these checks pass (mirrors [open]). */
    internal fun rejection(hint: CommandHint, sealed: SealedCommand, selfDeviceId: String, now: Long): String? = when {
        hint.type != "STOP_RUN" -> "not-stop"
        sealed.target != selfDeviceId -> "not-target"
        // Mirrors the self-target refusal in seal.
        sealed.issuer == selfDeviceId -> "self-issued"
        sealed.issuer.isBlank() -> "no-issuer"
        selfDeviceId !in hint.targets -> "not-in-targets"
        // Symmetric, inclusive window: with now = 1,000,000 ms, acceptedAt from 400,000 to
        // 1,600,000 passes.
        sealed.acceptedAt > now + MAX_ACCEPTANCE_AGE_MS || sealed.acceptedAt < now - MAX_ACCEPTANCE_AGE_MS -> "stale"
        else -> null
    }

    /**
     * The MAC predicate alone: recompute the sealing tag over [sealed] and compare in constant time against `sealed.mac`.
     */
    internal fun macValid(hint: CommandHint, sealed: SealedCommand, ltk: ByteArray): Boolean {
        // Malformed Base64 counts as an invalid tag rather than throwing.
        val presented = runCatching { fromBase64(sealed.mac) }.getOrNull() ?: return false
        val expected = mac(ltk, hint.sessionId, hint.runId, hint.commandId, hint.type, hint.targets.sorted(), sealed)
        return Crypto.constantTimeEquals(presented, expected)
    }

    // The tag covers every significant field, including acceptedAt. Its key is derived from `ltk`
    // under a fixed label rather than using `ltk` directly.
    private fun mac(ltk: ByteArray, sessionId: String, runId: String, commandId: String, type: String, sortedTargets: List<String>, s: SealedCommand): ByteArray {
        // Canonical encoding makes the tag independent of key order and whitespace, so sealer and
        // receiver hash identical bytes.
        val signed = buildJsonObject {
            put("sessionId", JsonPrimitive(sessionId))
            put("runId", JsonPrimitive(runId))
            put("commandId", JsonPrimitive(commandId)); put("type", JsonPrimitive(type))
            putJsonArray("targets") { for (t in sortedTargets) add(JsonPrimitive(t)) }
            put("target", JsonPrimitive(s.target)); put("issuer", JsonPrimitive(s.issuer)); put("epoch", JsonPrimitive(s.epoch))
            put("acceptedAt", JsonPrimitive(s.acceptedAt)); put("seq", JsonPrimitive(s.seq)); put("payload", s.payload)
        }
        val key = Crypto.hmacSha256(ltk, KEY_LABEL)
        // The zero byte separates the label from the JSON body.
        return Crypto.hmacSha256(key, MAC_LABEL, byteArrayOf(0), CanonicalJson.encodeBytes(signed))
    }

}
