package video.pose.app.chat

import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import video.pose.core.crypto.CanonicalJson
import video.pose.core.crypto.Crypto
import video.pose.core.crypto.P256KeyPair
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

/**
 * The signed chat message envelope: its JSON shape, canonical form, P-256 signatures over that form,
 * and the well-formedness rules every envelope, voice end and chunk must meet.
 */
object ChatEnvelope {
    const val VERSION = 1
    const val MAX_ENVELOPE_BYTES = 8_192
    const val MAX_COMPARISON_ENVELOPE_BYTES = 12_288
    private const val MAX_SAFE = 9_007_199_254_740_991L

    /** A mention inside message text: `@{device}`; group 1 is the device id. */
    val MENTION_TOKEN = Regex("@\\{(dev_[0-9a-f]{32})\\}")

    private val MESSAGE_ID = Regex("^m_[0-9a-f]{16}$")
    private val DEVICE_ID = Regex("^dev_[0-9a-f]{32}$")
    private val BLOB_ID = Regex("^b_[0-9a-f]{16}$")
    private val FILE_ID = Regex("^f_[0-9a-f]{16}$")
    private val QUOTE_ID = Regex("^[A-Za-z0-9_-]{1,64}$")
    private val SHA256 = Regex("^[0-9a-f]{64}$")
    private val MIME = Regex("^[a-z0-9][a-z0-9!#\$&^_.+-]{0,62}/[a-z0-9][a-z0-9!#\$&^_.+-]{0,62}$")

    private val json = Json { explicitNulls = false; ignoreUnknownKeys = true }

    @Serializable
    data class Envelope(
        val v: Int = VERSION,
        val id: String,
        val group: String,
        val from: String,
        val epoch: String,
        val seq: Long,
        val sentAtMs: Long,
        val kind: String,
        val text: String? = null,
        val blob: Blob? = null,
        val voice: Voice? = null,
        val run: Run? = null,
        val watch: Watch? = null,
        val link: Link? = null,
        val file: FileRef? = null,
        val withdraw: Withdraw? = null,
        val comparison: Comparison? = null,
        val mentions: List<String>? = null,
        val quote: Quote? = null,
        val react: JsonObject? = null,
        val edit: JsonObject? = null,
        val pin: JsonObject? = null,
        val schedule: JsonObject? = null,
        val reschedule: JsonObject? = null,
    )

    /** A quoted message (or call, kind "call"); [thumb] marks a source with a picture. */
    @Serializable
    data class Quote(
        val id: String,
        val from: String? = null,
        val kind: String? = null,
        val snippet: String? = null,
        val thumb: Boolean? = null,
    )

    @Serializable
    data class Blob(
        val id: String,
        val size: Long,
        val mime: String,
        val sha256: String,
        val width: Int? = null,
        val height: Int? = null,
    )

    @Serializable
    data class Voice(
        val codec: String,
        val rate: Int,
        val ch: Int,
        val bitrate: Int,
        val ausPerChunk: Int,
        val preSkipSamples: Int? = null,
    )

    @Serializable
    data class Run(
        val sessionId: String,
        val runId: String,
        val cameraId: String,
        val title: String? = null,
        val durationMs: Long? = null,
    )

    @Serializable
    data class Watch(val id: String)

    @Serializable
    data class Link(
        val provider: String,
        val id: String,
        val url: String,
        val aspect: String,
        val title: String? = null,
        val author: String? = null,
        val durationSec: Long? = null,
        val startSec: Long? = null,
    )

    /** An end-to-end encrypted file: [k] and [n] are its AES key and nonce base. */
    @Serializable
    data class FileRef(
        val id: String,
        val name: String,
        val mime: String,
        val bytes: Long,
        val sha256: String,
        val chunk: Int,
        val chunks: Int,
        val k: String,
        val n: String,
    )

    @Serializable
    data class Withdraw(val id: String)

    @Serializable
    data class Comparison(val title: String, val descriptor: JsonObject)

    /** The signed close of a voice message: chunk and unit counts, duration and chunk hashes. */
    @Serializable
    data class End(
        val v: Int,
        val id: String,
        val group: String,
        val from: String,
        val chunks: Int,
        val aus: Int,
        val durationMs: Long,
        val status: String,
        val chunkHashes: List<String>,
    )

    fun decodeEnvelope(raw: String): Envelope = json.decodeFromString(Envelope.serializer(), raw)

    /** The canonical JSON text of [envelope]; absent fields are left out. */
    fun encode(envelope: Envelope): String = CanonicalJson.encode(json.encodeToJsonElement(envelope))

    /** The canonical form of a raw envelope object, or null when it is not a JSON object. */
    fun canonicalUnsigned(raw: String): String? =
        runCatching { CanonicalJson.encode(Json.parseToJsonElement(raw) as JsonObject) }.getOrNull()

    fun signEnvelope(key: P256KeyPair, envelope: Envelope): String =
        Crypto.signP256(key.privatePkcs8, encode(envelope).encodeToByteArray()).toBase64()

    /** Whether [sig] signs the canonical form of [raw] under [publicSpki]. */
    fun verifyEnvelope(publicSpki: ByteArray, raw: String, sig: String): Boolean {
        val canonical = canonicalUnsigned(raw) ?: return false
        return Crypto.verifyP256(publicSpki, canonical.encodeToByteArray(), sig.fromBase64())
    }

    fun decodeEnd(raw: String): End = json.decodeFromString(End.serializer(), raw)

    fun encodeEnd(end: End): String = CanonicalJson.encode(json.encodeToJsonElement(end))

    fun signEnd(key: P256KeyPair, end: End): String =
        Crypto.signP256(key.privatePkcs8, encodeEnd(end).encodeToByteArray()).toBase64()

    /** Signs one voice chunk: the canonical object of its place and the hash of its bytes. */
    fun signChunk(
        key: P256KeyPair,
        group: String,
        id: String,
        from: String,
        idx: Int,
        auCount: Int,
        bytes: ByteArray,
    ): String {
        val body = buildJsonObject {
            put("group", group)
            put("id", id)
            put("from", from)
            put("idx", idx)
            put("auCount", auCount)
            put("sha256", sha256Hex(bytes))
        }
        return Crypto.signP256(key.privatePkcs8, CanonicalJson.encodeBytes(body)).toBase64()
    }

    /** The byte cap that applies to [raw] (comparisons get more room); throws when it is over. */
    fun wireEnvelopeLimit(raw: String): Int {
        val kind = decodeEnvelope(raw).kind
        val limit = if (kind == "comparison") MAX_COMPARISON_ENVELOPE_BYTES else MAX_ENVELOPE_BYTES
        require(raw.encodeToByteArray().size <= limit) { "envelope over $limit bytes" }
        return limit
    }

    /** Null when [raw] is a well-formed envelope written in its own shape, else the rule broken. */
    fun validateRawEnvelope(raw: String): String? {
        if (!isWellFormedUtf16(raw)) return "utf16"
        val envelope = runCatching { decodeEnvelope(raw) }.getOrNull() ?: return "json"
        if (canonicalUnsigned(raw) != encode(envelope)) return "shape"
        if (raw.encodeToByteArray().size > runCatching { wireEnvelopeLimit(raw) }.getOrDefault(0)) return "bytes"
        return validateEnvelope(envelope)
    }

    /** Null when [e] is well-formed for its kind, else a stable rule name. */
    fun validateEnvelope(e: Envelope): String? {
        if (e.v != VERSION) return "version"
        if (!isMessageId(e.id)) return "id"
        if (!DEVICE_ID.matches(e.from)) return "from"
        if (e.group.isEmpty() || e.group.length > 128) return "group"
        if (e.epoch.isEmpty() || e.epoch.length > 64) return "epoch"
        if (e.seq !in 1..MAX_SAFE) return "seq"
        if (e.sentAtMs !in 0..MAX_SAFE) return "sentAt"
        e.text?.let { if (!isWellFormedUtf16(it) || it.encodeToByteArray().size > 4096) return "text" }
        e.mentions?.let { m ->
            if (m.isEmpty() || m.size > 8 || m.toSet().size != m.size || !m.all(DEVICE_ID::matches)) return "mentions"
        }
        e.quote?.let { q ->
            if (!QUOTE_ID.matches(q.id) || q.snippet?.let { !isWellFormedUtf16(it) || it.length > 200 } == true) return "quote"
        }
        val payloads = mapOf(
            "picture" to e.blob, "voice" to e.voice, "run" to e.run, "watch" to e.watch, "link" to e.link,
            "file" to e.file, "withdraw" to e.withdraw, "comparison" to e.comparison, "schedule" to e.schedule,
        )
        ChatMeta.validate(e)?.let { return it }
        if (ChatMeta.isMeta(e.kind)) return null
        when (e.kind) {
            "text" -> if (e.text.isNullOrEmpty()) return "text.missing"
            "picture", "voice", "watch", "link", "file", "withdraw", "comparison", "schedule", "run" ->
                if (payloads[e.kind] == null) return "${e.kind}.missing"
            else -> return "kind"
        }
        // Only a picture, run or link may carry a picture blob, and a text its spoken (audio/mpeg) clip; every other payload belongs to its own kind.
        if (payloads.any { (kind, body) -> body != null && kind != e.kind &&
                !(kind == "picture" && (e.kind in setOf("run", "link") || e.kind == "text" && e.blob?.mime == "audio/mpeg")) }) {
            return "payload"
        }
        e.blob?.let { validateBlob(it)?.let { rule -> return rule } }
        e.voice?.let { validateVoice(it)?.let { rule -> return rule } }
        e.run?.let { validateRun(it)?.let { rule -> return rule } }
        e.link?.let { validateLink(it)?.let { rule -> return rule } }
        e.file?.let { validateFile(it)?.let { rule -> return rule } }
        e.withdraw?.let { if (!isMessageId(it.id) || it.id == e.id) return "withdraw" }
        e.watch?.let { if (!QUOTE_ID.matches(it.id)) return "watch" }
        e.comparison?.let { if (!isWellFormedUtf16(it.title) || it.title.length > 200) return "comparison" }
        e.schedule?.let { if (ChatSchedule.parseSchedule(it) == null) return "schedule" }
        return null
    }

    private fun validateBlob(b: Blob): String? = when {
        !BLOB_ID.matches(b.id) -> "blob.id"
        b.size !in 1L..1_048_576L -> "blob.size"
        !isValidMime(b.mime) -> "blob.mime"
        !isSha256Hex(b.sha256) -> "blob.sha256"
        (b.width == null) != (b.height == null) -> "blob.dimensions"
        b.width != null && (b.width !in 1..100_000 || b.height!! !in 1..100_000) -> "blob.dimensions"
        else -> null
    }

    fun validateVoice(v: Voice): String? = when {
        v.codec != "opus" && v.codec != "aac-lc" -> "voice.codec"
        v.rate != 48_000 || v.ch != 1 -> "voice.format"
        v.bitrate !in 6_000..256_000 -> "voice.bitrate"
        v.ausPerChunk !in 1..50 -> "voice.ausPerChunk"
        v.codec == "opus" && (v.preSkipSamples ?: -1) !in 0..48_000 -> "voice.preSkip"
        v.codec == "aac-lc" && v.preSkipSamples != null -> "voice.preSkip"
        else -> null
    }

    fun validateRun(r: Run): String? = when {
        r.sessionId.isEmpty() || r.sessionId.length > 128 || !isWellFormedUtf16(r.sessionId) -> "run.session"
        r.runId.isEmpty() || r.runId.length > 128 || !isWellFormedUtf16(r.runId) -> "run.id"
        r.cameraId.isEmpty() || r.cameraId.length > 128 -> "run.camera"
        r.title != null && (!isWellFormedUtf16(r.title) || r.title.length > 200) -> "run.title"
        r.durationMs != null && r.durationMs !in 0..MAX_SAFE -> "run.duration"
        else -> null
    }

    fun validateLink(l: Link): String? {
        val provider = TalkLinkHosts.providers[l.provider] ?: return "link.provider"
        val host = runCatching { java.net.URI(l.url) }.getOrNull()?.takeIf { it.scheme == "https" }?.host
        return when {
            l.url.length > 2048 || host == null || host !in provider.hosts -> "link.url"
            l.id.isEmpty() || l.id.length > 128 || !isWellFormedUtf16(l.id) -> "link.id"
            l.aspect != "wide" && l.aspect != "tall" -> "link.aspect"
            l.title != null && (!isWellFormedUtf16(l.title) || l.title.length > 200) -> "link.title"
            l.author != null && (!isWellFormedUtf16(l.author) || l.author.length > 80) -> "link.author"
            l.durationSec != null && l.durationSec !in 0..86_400 -> "link.duration"
            l.startSec != null && (!provider.startSec || l.startSec !in 0..86_400) -> "link.start"
            else -> null
        }
    }

    fun validateFile(f: FileRef): String? = when {
        !FILE_ID.matches(f.id) -> "file.id"
        !isValidFileName(f.name) -> "file.name"
        !isValidMime(f.mime) -> "file.mime"
        f.bytes !in 1..MAX_SAFE -> "file.bytes"
        !isSha256Hex(f.sha256) -> "file.sha256"
        f.chunk != 4 * 1024 * 1024 || f.chunks.toLong() != (f.bytes + f.chunk - 1) / f.chunk -> "file.chunks"
        runCatching { java.util.Base64.getUrlDecoder().decode(f.k).size }.getOrNull() != 32 -> "file.key"
        runCatching { java.util.Base64.getUrlDecoder().decode(f.n).size }.getOrNull() != 8 -> "file.nonce"
        else -> null
    }

    /** Samples in one access unit of [voice]: 960 for Opus (20 ms), 1024 for AAC-LC; null if unknown. */
    fun samplesPerAu(voice: Voice): Int? = when (voice.codec) {
        "opus" -> 960
        "aac-lc" -> 1024
        else -> null
    }

    /** Duration of [aus] access units, floored to whole ms; null for an unknown codec. */
    fun voiceDurationMs(voice: Voice, aus: Long): Long? {
        val perAu = samplesPerAu(voice) ?: return null
        if (voice.rate <= 0) return null
        return aus * perAu * 1000 / voice.rate
    }

    fun voiceDurationMs(voice: Voice, aus: Int): Long? = voiceDurationMs(voice, aus.toLong())

    /** Mentioned device ids in order of first mention, each once. */
    fun mentionIds(text: String?): List<String> =
        text?.let { MENTION_TOKEN.findAll(it).map { m -> m.groupValues[1] }.distinct().toList() }.orEmpty()

    /** [text] with each mention token replaced by `@name` ("@?" when the name is unknown). */
    fun stripMentions(text: String, nameOf: (String) -> String?): String =
        MENTION_TOKEN.replace(text) { "@" + (nameOf(it.groupValues[1]) ?: "?") }

    fun isMessageId(value: String): Boolean = MESSAGE_ID.matches(value)

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun isSha256Hex(value: String): Boolean = SHA256.matches(value)

    fun isValidMime(value: String): Boolean = value.length <= 100 && MIME.matches(value)

    fun isValidFileName(name: String): Boolean =
        name.isNotEmpty() && name == name.trim() && name != "." && name != ".." &&
            isWellFormedUtf16(name) && name.codePointCount(0, name.length) <= 255 &&
            name.none { it == '/' || it == '\\' || Character.isISOControl(it) }

    /** True when every surrogate in [text] is part of a pair. */
    fun isWellFormedUtf16(text: String): Boolean {
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= text.length || !Character.isLowSurrogate(text[i + 1])) return false
                i += 2
            } else {
                if (Character.isLowSurrogate(c)) return false
                i++
            }
        }
        return true
    }
}
