package video.pose.app.album.review

import java.security.MessageDigest
import java.util.Base64

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

import video.pose.core.crypto.CanonicalJson
import video.pose.core.interval.RunPlan
import video.pose.core.interval.V2Json

/**
 * Creation digests and the review actor assertion header codec.
 *
 * Digests are taken over the canonical bytes from video.pose.core.crypto.CanonicalJson;
 * the JsonObject trees built here are only the input to that encoding.
 */
object ReviewCreationWire {

    fun principal(p: ReviewPrincipal): JsonObject = buildJsonObject {
        put("deviceId", p.deviceId)
        put("accountId", p.accountId)
        put("bindingVersion", p.bindingVersion)
    }

    /**
     * Key names and values feed the digests, so renaming any key changes every digest built from
     * this tree.
     */
    fun key(k: ReviewRunKey): JsonObject = buildJsonObject {
        put("riderId", k.riderId)
        put("sessionId", k.sessionId)
        put("runId", k.runId)
    }

    /** sha256(canonical tree) lowercase hex, the single hashed form. */
    fun digest(value: JsonElement): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(CanonicalJson.encodeBytes(value))
        // Masking with 0xff makes negative bytes format as two hex digits, so 32 digest bytes
        // always give 64 characters, the form assertion() requires.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /** Import creation digest over kind, purpose, key and importId. */
    fun importDigest(a: ReviewCreationAdmission): String {
        // Any other kind throws IllegalArgumentException.
        require(a.kind == "review_import")
        return digest(buildJsonObject {
            put("kind", a.kind)
            put("purpose", a.purpose)
            put("key", key(a.key))
            put("importId", a.importId)
        })
    }

    /**
     * Recording creation digest: the plan's canonical v2 form with revision
     * pinned to 1, earlyEnd null and targetCameraIds sorted ascending.
     */
    fun recordingDigest(plan: RunPlan): String {
        val canonical = V2Json.strict.encodeToJsonElement(RunPlan.serializer(), plan).jsonObject
        // Map plus lets later entries win, so these three replace the encoded values. A plan at
        // revision 3 with earlyEnd set and cameras ["b","a"] digests the same as revision 1 with
        // ["a","b"].
        val projection = JsonObject(canonical + mapOf(
            "targetCameraIds" to JsonArray(plan.targetCameraIds.sorted().map { JsonPrimitive(it) }),
            "revision" to JsonPrimitive(1L),
            "earlyEnd" to JsonNull,
        ))
        return digest(projection)
    }

    /** Actor assertion for a creation; digest must be 64 lowercase hex chars. */
    fun assertion(a: ReviewCreationAdmission, digest: String): JsonObject {
        // matches() covers the whole string, so uppercase, short or padded digests are rejected.
        require(Regex("[0-9a-f]{64}").matches(digest))
        return buildJsonObject {
            put("v", 1)
            put("receiptId", a.receiptId)
            put("kind", a.kind)
            put("purpose", a.purpose)
            put("key", key(a.key))
            put("creationDigest", digest)
        }
    }

    /**
     * Actor header: base64url without padding over the canonical UTF-8 of the
     * assertion object, at most 8192 characters long.
     */
    fun header(assertion: JsonObject): String {
        val bytes = CanonicalJson.encodeBytes(assertion)
        // Without padding, 8192 characters encode at most 6144 bytes of canonical JSON.
        val url = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        // Oversized assertions fail here rather than being sent.
        require(url.length <= 8192)
        return url
    }

    fun receipt(r: ReviewCreationReceipt): JsonObject = buildJsonObject {
        put("receiptId", r.receiptId)
        put("kind", r.kind)
        put("key", key(r.key))
        put("creationDigest", r.creationDigest)
        put("creatorAccountId", r.creatorAccountId)
        put("creatorDeviceId", r.creatorDeviceId)
        put("creatorBindingVersion", r.creatorBindingVersion)
        put("channelId", r.channelId)
        put("generation", r.generation)
        put("evidenceDigest", r.evidenceDigest)
    }
}
