/*
 * Serializes a camera context by embedding its canonical text as a JSON object, and rebuilds it by
 * handing the decoded JSON element to CameraContext.parse.
 */
package video.pose.core.interval

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import video.pose.core.control.CameraContext

/** Writes a camera context as its canonical JSON object; only JSON formats are supported. */
public object CameraContextSerializer : KSerializer<CameraContext> {
    /**
     * The descriptor reuses JsonObject's structure under the context's own serial name, so schema
     * tools see an object.
     */
    override val descriptor: SerialDescriptor =
        SerialDescriptor(
            "video.pose.core.control.CameraContext",
            JsonObject.serializer().descriptor,
        )

    override fun serialize(encoder: Encoder, value: CameraContext) {
        val json = encoder as? JsonEncoder ?: throw IllegalStateException("a camera context is JSON only")
        // The canonical string is reparsed into an element so the output nests a real object
        // rather than a quoted string.
        json.encodeJsonElement(Json.parseToJsonElement(value.canonical()))
    }

    override fun deserialize(decoder: Decoder): CameraContext {
        // Any non-JSON decoder fails here with IllegalStateException before anything is read.
        val json = decoder as? JsonDecoder ?: throw IllegalStateException("a camera context is JSON only")
        return CameraContext.parse(json.decodeJsonElement())
    }
}
