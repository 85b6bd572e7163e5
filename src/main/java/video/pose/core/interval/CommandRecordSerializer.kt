/*
 * Converts CommandRecord to and from JSON through a private Wire shape with the same five fields.
 * Serializing copies the record into Wire. Deserializing first checks the raw JSON object's exact
 * key set and the revision's type, then decodes through Wire, and finally rejects a camera proof
 * on a command with no Stage E context.
 */
package video.pose.core.interval

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Historical v4 rows remain byte-compatible: the optional admission revision
 * and camera proof are never written when absent. A row with [cameraProof] is
 * admitted only when its command has a Stage E protocol context.
 */
object CommandRecordSerializer : KSerializer<CommandRecord> {
    /**
     * These property names are the JSON keys that deserialize checks by hand, so renaming one
     * means updating the expected key set as well.
     */
    @Serializable
    private data class Wire(
        val command: IntervalCommand,
        val result: IntervalCommandResult,
        val issuerProof: IntervalIssuerProof? = null,
        @EncodeDefault(EncodeDefault.Mode.NEVER)
        val admissionCameraRevision: Long? = null,
        @EncodeDefault(EncodeDefault.Mode.NEVER)
        val cameraProof: CameraReceiptProof? = null,
    )

    /**
     * Reusing Wire's descriptor keeps the declared shape in line with what serialize writes.
     */
    override val descriptor: SerialDescriptor = Wire.serializer().descriptor

    override fun serialize(encoder: Encoder, value: CommandRecord) {
        encoder.encodeSerializableValue(
            Wire.serializer(),
            Wire(
                command = value.command,
                result = value.result,
                issuerProof = value.issuerProof,
                admissionCameraRevision = value.admissionCameraRevision,
                cameraProof = value.cameraProof
            )
        )
    }

    /**
     * Non-JSON decoders are refused because the key checks need the parsed JsonObject tree.
     */
    override fun deserialize(decoder: Decoder): CommandRecord {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("CommandRecord requires JSON")
        val object_ = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("invalid command record")
        // A key written with an explicit JSON null still counts as present, so it joins the
        // expected set and then fails the numeric check below.
        val admission = object_["admissionCameraRevision"]
        // Only the known fields are accepted; the optional ones must match what is present.
        val expected = buildSet {
            add("command")
            add("result")
            add("issuerProof")
            if (admission != null) {
                add("admissionCameraRevision")
            }
            if (object_["cameraProof"] != null) {
                add("cameraProof")
            }
        }
        // Only an unquoted integer that fits a Long passes: 7 is accepted, while "7" and 7.5 are
        // rejected.
        val admissionValid = admission == null || (
            admission is JsonPrimitive && !admission.isString &&
                admission.longOrNull != null
            )
        if (object_.keys != expected || !admissionValid) {
            throw SerializationException("invalid command record fields")
        }
        val decoded = jsonDecoder.json.decodeFromJsonElement(Wire.serializer(), object_)
        // A null context from contextOf marks a plain v4 command, which may not carry a camera
        // proof.
        if (decoded.cameraProof != null &&
            StageEProtocol.contextOf(decoded.command) == null
        ) {
            throw SerializationException("camera proof on a v4 record")
        }
        return CommandRecord(
            decoded.command,
            decoded.result,
            decoded.issuerProof,
            decoded.admissionCameraRevision,
            decoded.cameraProof
        )
    }
}
