/*
 * Turns publish and delivery state objects into JSON and back through the shared strict V2Json
 * instance. Each public pair delegates to the one generic encode and the one generic decode below.
 */
package video.pose.core.media

import video.pose.core.interval.V2Json

/** Strict JSON for live state objects: decoding refuses non-canonical input, encoding refuses oversized output. */
object LiveStateCodec {
    private const val MAX_STATE_BYTES = 7 * 1024

    fun encode(state: LivePublishState): String = encode(LivePublishState.serializer(), state)
    fun decodePublish(content: String): LivePublishState = decode(LivePublishState.serializer(), content)

    fun encode(state: LiveDeliveryState): String = encode(LiveDeliveryState.serializer(), state)
    fun decodeDelivery(content: String): LiveDeliveryState = decode(LiveDeliveryState.serializer(), content)

    private fun <T> encode(serializer: kotlinx.serialization.KSerializer<T>, value: T): String =
        V2Json.strict.encodeToString(serializer, value).also {
            // The limit is counted in UTF-8 bytes, not characters, so multi-byte text counts
            // fully; output over 7168 bytes throws IllegalStateException.
            check(it.encodeToByteArray().size <= MAX_STATE_BYTES) { "live state exceeds BLE budget" }
        }

    private fun <T> decode(serializer: kotlinx.serialization.KSerializer<T>, content: String): T {
        // Malformed input fails here first; input that parses but re-encodes to different text
        // then fails with IllegalArgumentException.
        val decoded = V2Json.strict.decodeFromString(serializer, content)
        // Re-encoding must reproduce the input exactly.
        require(V2Json.strict.encodeToString(serializer, decoded) == content) { "non-canonical live state" }
        return decoded
    }
}
