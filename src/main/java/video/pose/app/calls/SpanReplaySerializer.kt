/*
 * Decodes a replay record from a JSON tree into SpanReplay, turning any missing, mistyped or
 * out-of-range required field into a null result instead of an error. deserialize passes the tree
 * to parse, which checks fields one by one, reads live progress through progressOf only for
 * pending records, and recurses once for an auto record's portrait track.
 */
package video.pose.app.calls

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object SpanReplaySerializer : KSerializer<SpanReplay?> {
    // проекция JSON-объекта из JsonDecoder (см. deserialize ниже), не сырая последовательность байтов
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("SpanReplay")
    /**
     * Encoding is not supported; this serializer only reads.
     */
    override fun serialize(encoder: Encoder, value: SpanReplay?): Nothing =
        throw UnsupportedOperationException()

    /**
     * The decoder must be a JsonDecoder; a failed cast or any parse error is caught, so a bad
     * record decodes to null instead of failing the enclosing payload.
     */
    override fun deserialize(decoder: Decoder): SpanReplay? =
        runCatching { parse((decoder as JsonDecoder).decodeJsonElement(), true) }.getOrNull()

    /** Прогресс живой сборки: отсутствующий или не строковый stage, как и любая ошибка разбора, даёт null. */
    private fun progressOf(el: JsonElement?): ReplayProgress? = runCatching {
        val o = el as? JsonObject ?: return@runCatching null
        val stage = (o["stage"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return@runCatching null
        // Only unquoted integers count: a quoted "42" or a fractional 12.5 gives null for that one
        // field, not for the whole progress.
        fun intField(k: String): Int? =
            (o[k] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()?.toInt()
        // Percentages are clamped, so 150 becomes 100 and -3 becomes 0, while a negative etaSec or
        // queuedAhead is dropped to null.
        ReplayProgress(
            stage = stage,
            percent = intField("percent")?.coerceIn(0, 100),
            etaSec = intField("etaSec")?.takeIf { it >= 0 },
            queuedAhead = intField("queuedAhead")?.takeIf { it >= 0 },
            overall = intField("overall")?.coerceIn(0, 100),
        )
    }.getOrNull()

    internal fun progress(el: JsonElement?): ReplayProgress? = progressOf(el)

    private fun parse(el: JsonElement?, allowPortrait: Boolean): SpanReplay? {
        return runCatching {
            val o = el as? JsonObject ?: return null
            fun str(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // Unlike str, long also takes quoted numbers, so "1024" and 1024 both read as 1024.
            fun long(k: String) = (o[k] as? JsonPrimitive)?.content?.toLongOrNull()
            // неизвестный kind → нет записи
            val kind = str("kind")?.takeIf { it == "auto" || it == "merged" } ?: return null
            val pending = (o["pending"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: return null
            // A single malformed offset element throws, and the catch turns the whole record into
            // null.
            val offsets = (o["spanOffsets"] as? JsonArray)
                ?.map { CallWire.json.decodeFromJsonElement(SpanOffset.serializer(), it) }
                ?: return null
            val url = str("url") ?: return null
            val expiresAt = long("expiresAt") ?: 0L   // нет поля → 0
            val mime = str("mime") ?: ""
            val bytes = long("bytes") ?: return null
            val sha = str("sha256")?.takeIf { it.length == 64 } ?: return null
            val duration = long("durationMs")?.takeIf { it > 0L } ?: return null
            // 0 = нет данных
            val firstPicture = long("firstPictureMs")?.takeIf { it > 0L } ?: 0L
            // прогресс живой сборки читается только у pending-записи
            val prog = if (pending) progressOf(o["progress"]) else null
            // отдельная дорожка portrait (только auto) — только на верхнем уровне и только готовая
            val portrait = if (allowPortrait && kind == "auto") {
                // The recursive call passes allowPortrait = false, so nesting stops at one level;
                // an invalid, pending or merged portrait becomes null without rejecting the
                // parent.
                o["portrait"]?.let { parse(it, allowPortrait = false) }
                    ?.takeIf { it.kind == "auto" && !it.pending }
            } else null
            SpanReplay(url, expiresAt, mime, bytes, sha, duration, offsets, kind, pending, portrait, firstPicture, prog)
        }.getOrNull()
    }
}
