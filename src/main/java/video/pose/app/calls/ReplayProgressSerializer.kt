/*
 * Decode-only JSON serializer for nullable ReplayProgress that passes the raw element to
 * SpanReplaySerializer.progress and turns any failure into null.
 */
package video.pose.app.calls

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

object ReplayProgressSerializer : KSerializer<ReplayProgress?> {
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ReplayProgress")
  /**
   * Encoding is unsupported; any attempt throws.
   */
  override fun serialize(encoder: Encoder, value: ReplayProgress?): Nothing = throw UnsupportedOperationException()
  override fun deserialize(decoder: Decoder): ReplayProgress? = try {
    // A non-JSON decoder fails this cast, and the catch below turns that into null.
    SpanReplaySerializer.progress((decoder as JsonDecoder).decodeJsonElement())
  } catch (e: Throwable) {
    null
  }
}
