/*
 * Wraps the plans' capability store so writes are tagged with the current rung's identity and
 * reads are filtered by it. Supported writes also embed their probe measurement, and each written
 * value is recorded in the acknowledged map.
 */
package video.pose.app.media

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import video.pose.core.media.BitrateMode
import video.pose.core.media.CapabilityKey
import video.pose.core.media.CapabilityStatus
import video.pose.core.media.CodecCapability
import video.pose.core.media.CodecCapabilityStore

internal class MetadataStore(
    private val plans: CapturePlans,
    private val rung: CapturePlans.ProductProfile,
    private val measurements: Map<Pair<String, BitrateMode>, CapturePlans.Measured>,
    private val acknowledged: MutableMap<CapabilityKey, CodecCapability>,
) : CodecCapabilityStore {
    override suspend fun get(k: CapabilityKey): CodecCapability? {
        val value = plans.store.get(k) ?: return null
        check(value.key == k) { "capability key mismatch" }
        val payload = plans.jsonObject(value.payloadJson) ?: return null
        // An entry written under another rung identity, or with no readable payload object, reads
        // as absent rather than being returned.
        if (payload["productionPlanPolicyV1"]?.jsonPrimitive?.contentOrNull != rung.rungIdentity)
            return null
        // A supported entry must also carry a measurement that decodes for this rung; otherwise it
        // reads as absent too.
        if (value.status == CapabilityStatus.SUPPORTED &&
            plans.decodeMeasured(rung, value) == null
        ) return null
        return value
    }

    override suspend fun put(c: CodecCapability) {
        // VBR is chosen only when the VBR check explicitly passed; a null or failed result falls
        // back to CBR.
        val mode = if (c.vbr?.passed == true) BitrateMode.VBR else BitrateMode.CBR
        val measured = if (c.status == CapabilityStatus.SUPPORTED) {
            // A supported capability with no measurement for its encoder and mode throws
            // IllegalStateException, so nothing is stored.
            checkNotNull(measurements[c.encoderName to mode])
        } else null
        val payload = buildJsonObject {
            // Existing keys are copied first, so the policy key written next replaces any earlier
            // value.
            plans.jsonObject(c.payloadJson)?.forEach { (key, value) -> put(key, value) }
            put("productionPlanPolicyV1", rung.rungIdentity)
            measured?.let { result ->
                put("productionProbeOutputV1", buildJsonObject {
                    put("codecString", result.output.codecString)
                    put("width", result.output.width)
                    put("height", result.output.height)
                    put("configuredFps", result.output.fps)
                    put("timescale", result.timescale)
                    put("encoder", result.encoder)
                    put("mode", result.mode.name)
                    put("configuration", result.configuration.id)
                })
            }
        }
        val decorated = c.copy(payloadJson = payload.toString())
        plans.store.put(decorated)
        // Recorded only after the store write returns, so a failed put leaves this map unchanged.
        acknowledged[c.key] = decorated
    }
}
