/*
 * Holds the wire constants and helpers for persisted recording output metadata. strictObject
 * bounds the text size, checks keys for uniqueness and requires a JSON object, and
 * readRetainedSource builds on it to sort stored text by producer version. Numeric and hash checks
 * accept only canonical decimal and lowercase hex strings. canonical sorts object keys
 * recursively, so equal content hashes to the same SHA-256 digest whatever its key order, and the
 * output and stream ids are built from that digest.
 */
package video.pose.app.album.recording

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.app.media.HttpReplayManifest

object RecordingOutputWire {
    const val VERSION = "recording-safe-output-v1"
    const val PRODUCER = "android-media3-recording-v2"
    const val RETIRED_PRODUCER = "android-media3-recording-v1"
    const val PUBLICATION_POLICY = "ordinary-video-timeline-basis-v2"
    const val MAX_METADATA_BYTES = 4_194_304
    const val MAX_ASSETS = 10_000
    const val MAX_DURATION_US = 15L * 60L * 1_000_000L

    val json: Json = Json {
        encodeDefaults = true
        explicitNulls = true
    }

    internal fun strictObject(encoded: String): JsonObject {
        // The character count is a cheap first bound, and 2 fits the shortest object "{}". The
        // UTF-8 byte count is checked next because one char can take several bytes. REPORT makes
        // an unpaired surrogate throw instead of being replaced.
        require(encoded.length in 2..MAX_METADATA_BYTES)
        require(
            Charsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(encoded))
                .remaining() <= MAX_METADATA_BYTES,
        )
        HttpReplayManifest.uniqueKeys(encoded)
        // A top-level array or primitive can parse but fails this cast, so only objects get
        // through.
        return json.parseToJsonElement(encoded) as? JsonObject
            ?: throw IllegalStateException("safe_metadata_object")
    }

    /**
     * A well-formed version other than PRODUCER, RETIRED_PRODUCER among them, gives Unsupported.
     * Any parse, decode or validation failure gives Malformed.
     */
    internal fun readRetainedSource(encoded: String): RecordingSourceRecovery =
        try {
            val root = strictObject(encoded)
            val version =
                ((root["producerVersion"] as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.content)
                    ?.takeIf {
                        // The version must start with a lowercase letter or digit and is at most
                        // 128 characters long.
                        Regex("[a-z0-9][a-z0-9._-]{0,127}")
                            .matches(it)
                    } ?: throw IllegalArgumentException()
            if (version != PRODUCER) {
                RecordingSourceRecovery.Unsupported(version)
            } else {
                val value =
                    json.decodeFromJsonElement(
                        RecordingOutputSource.serializer(),
                        root,
                    )
                value.validate()
                RecordingSourceRecovery.Current(value)
            }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as Malformed
            // metadata.
            throw failure
        } catch (_: Exception) {
            RecordingSourceRecovery.Malformed
        }

    fun hash(value: String): Boolean =
        value.matches(Regex("[0-9a-f]{64}"))

    /**
     * No sign or leading zero is accepted, and a 19-digit value beyond Long.MAX_VALUE, such as
     * 9999999999999999999, gives null.
     */
    fun nonnegative(value: String): Long? =
        value.takeIf { it.matches(Regex("0|[1-9][0-9]{0,18}")) }
            ?.toLongOrNull()

    fun positive(value: String): Long? =
        nonnegative(value)?.takeIf { it > 0 }

    /**
     * Output has no whitespace. Keys sort by string order and are re-quoted through JsonPrimitive,
     * and primitives keep their JSON text form, so {"b":1,"a":[2]} becomes {"a":[2],"b":1}.
     */
    fun canonical(value: JsonElement): String =
        when (value) {
            is JsonObject ->
                value.entries
                    .sortedBy { it.key }
                    .joinToString(
                        prefix = "{",
                        postfix = "}",
                        separator = ",",
                    ) { "${JsonPrimitive(it.key)}:${canonical(it.value)}" }
            is JsonArray ->
                value.joinToString(
                    prefix = "[",
                    postfix = "]",
                    separator = ",",
                ) { canonical(it) }
            else -> value.toString()
        }

    fun digest(value: JsonElement): String =
        sha256(canonical(value).encodeToByteArray())

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it.toInt() and 0xff)
        }

    /**
     * Both ids take the first 48 characters of the same source digest and differ only in their
     * prefix.
     */
    fun outputId(source: RecordingOutputSource): String =
        "review-${source.digest().take(48)}"

    fun streamId(source: RecordingOutputSource): String =
        "target-${source.digest().take(48)}"
}
