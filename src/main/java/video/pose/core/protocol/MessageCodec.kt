/*
 * Converts protocol envelopes to and from UTF-8 JSON bytes with one shared Json setup, and moves
 * typed payloads into and out of an envelope's JSON object; payload builds the object for sending
 * and parse reads it back as a chosen type.
 */
package video.pose.core.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

/**
 * Shared JSON encoding for the protocol.
 */
object MessageCodec {
    /**
     * Unknown keys are skipped when decoding; default and null fields are always written out, so
     * receivers see every field.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = true
        classDiscriminator = "@type"
    }

    fun encode(envelope: Envelope): ByteArray =
        json.encodeToString(Envelope.serializer(), envelope).encodeToByteArray()

    fun decode(bytes: ByteArray): Envelope =
        json.decodeFromString(Envelope.serializer(), bytes.decodeToString())

    /** Tolerant decode: returns null instead of throwing on bad input. */
    fun decodeOrNull(bytes: ByteArray): Envelope? =
        runCatching { decode(bytes) }.getOrNull()

    inline fun <reified T> payload(value: T): JsonObject {
        // Encode T's fields; the result must be a JSON object.
        val elem = json.encodeToJsonElement(
            json.serializersModule.serializer<T>(),
            value,
        )
        // Throws ClassCastException when T encodes to a primitive or array.
        return elem as JsonObject
    }

    inline fun <reified T> parse(envelope: Envelope): T =
        json.decodeFromJsonElement(
            serializer<T>(),
            envelope.payload,
        )

    /**
     * Use when only a serializer is at hand, not a reified type.
     */
    fun <T> parse(envelope: Envelope, serializer: KSerializer<T>): T =
        json.decodeFromJsonElement(serializer, envelope.payload)
}
