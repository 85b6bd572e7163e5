// Part of the replacement backend (stubs/server): originals, their upload grants and the objects they write.
package video.pose.stubs.server

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Originals: registration, verification against the stored object and receipts, upload grants and
 * COS-style write scopes, and the object store they write into (`/pose/<owner>/...`, reached by the
 * grant URL's path or by the COS stand-in with the scope's session token).
 * With the system property `pose.cos.dir` (the COS stand-in's directory, shared with the app on this
 * machine) registrations name no location, so the client writes through its write scope and the
 * receipts are COS_CRC64; without it they name [LOCATION], uploads go to grant URLs (one PUT to this
 * server, which a loopback client routes here) and receipts are BACKEND_SHA256 with the stored ETag.
 * `GET /regions` is the region registry that lists [LOCATION]'s host for the client's grant check.
 */
internal class Originals(private val b: PoseBackend) {
    private class Asset(val owner: String, val descriptor: JsonObject, val crc: String, val timing: JsonObject?) {
        var receipt: JsonObject? = null
        /** The client's identity digest: its framing of the owner and the descriptor's fields, in order. */
        val identity = sha256(buildString {
            append("pose-original-v1\n")
            for ((k, v) in listOf("owner" to owner) + IDENTITY.map { it to (descriptor[it] as? JsonPrimitive)?.takeIf { v -> v !is JsonNull }?.content }) {
                if (v == null) append("$k=-\n") else append("$k=${v.encodeToByteArray().size}:$v\n")
            }
        }.encodeToByteArray())
    }

    private val assets = mutableMapOf<String, Asset>()
    private val store = mutableMapOf<String, ByteArray>()
    private val writers = mutableMapOf<String, Pair<String, Long>>()
    private val vetoes = mutableMapOf<String, JsonObject>()
    private val seals = mutableMapOf<String, Long>()
    private val readers = mutableMapOf<String, String>()
    private val etags = mutableMapOf<String, String>()
    /** Where the COS stand-in keeps the objects a write scope wrote (`<dir>/<bucket>/<key>`), shared by system property. */
    private val cosDir = System.getProperty("pose.cos.dir")?.let(::File)

    /** The stored bytes of [key]: written through a grant, or by the COS stand-in into the shared directory. */
    fun stored(key: String): ByteArray? = store[key] ?: cosDir?.let { File(it, "$BUCKET/$key") }?.takeIf(File::isFile)?.readBytes()

    /** The verified descriptors of [owner]'s stream [stream], with their object keys. */
    fun verified(owner: String, stream: String) = assets.values
        .filter { it.owner == owner && it.receipt != null && it.descriptor.s("streamId") == stream }
        .map { it.descriptor to it.receipt!!.s("objectKey") }

    /** Whether [owner]'s asset [id] is verified. */
    fun isVerified(owner: String, id: String) = assets[id]?.let { it.owner == owner && it.receipt != null } == true

    /**
     * A bearer-free https URL on the media host that reads [key] (Range allowed) for an hour; the
     * replay wire accepts no loopback URL, so a loopback client must route [READ_HOST] here.
     */
    fun readUrl(key: String): String = hex(16).let { readers[it] = key; "https://$READ_HOST/$key?read=$it" }

    fun assetsOf(owner: String) = assets.values.filter { it.owner == owner && it.receipt != null }
        .map { obj("assetId" to it.descriptor.s("assetId"), "size" to it.descriptor.s("sizeBytes").toLong(), "sha256" to it.descriptor.s("sha256Hex")) }

    fun bytesOf(owner: String, assetId: String) = assets[assetId]?.takeIf { it.owner == owner && it.receipt != null }?.let { stored(key(it)) }

    /** The object key of an asset: `pose/<owner>/<stream>/<track>/init.mp4` or `<part>.m4s`. */
    private fun key(a: Asset): String {
        val d = a.descriptor
        val leaf = if (d.s("kind") == "INIT") "init.mp4" else d.s("partSequence").padStart(8, '0') + ".m4s"
        return "pose/${a.owner}/${d.s("streamId")}/${d.v("trackId")}/$leaf"
    }

    private fun remote(a: Asset?): JsonObject {
        a ?: return obj("status" to "UNKNOWN")
        val r = a.receipt
        val status = when {
            r != null -> "VERIFIED"
            else -> stored(key(a))?.let { if (sha256(it) == a.descriptor.s("sha256Hex")) null else "MISMATCH" } ?: "REGISTERED"
        }
        return obj("status" to status, "identityDigest" to a.identity, "expectedCrc64" to a.crc, "receipt" to (r ?: Omit), "location" to (if (cosDir == null) LOCATION else Omit))
    }

    private fun Call.register(id: String, item: JsonObject): Reply {
        val d = item.o("descriptor")
        if (d.s("assetId") != id) throw Fail(400, "invalid_descriptor", obj("field" to "descriptor"))
        val a = Asset(device.id, d, item.s("expectedCrc64"), item.oo("timing"))
        val held = assets[id]
        if (held != null) {
            val field = when {
                held.owner != a.owner || held.descriptor != d -> "descriptor"
                held.crc != a.crc -> "expectedCrc64"
                held.timing != a.timing -> "timing"
                else -> null
            }
            if (field != null) return reply(409, obj("code" to "conflict", "field" to field))
        } else {
            assets[id] = a
        }
        return reply(200, remote(assets[id]))
    }

    private fun Call.verify(id: String): Reply {
        val a = assets[id]?.takeIf { it.owner == device.id } ?: return reply(404, obj("code" to "unknown_asset"))
        val data = stored(key(a))
        if (a.receipt == null) {
            if (data == null) return reply(200, JsonObject(remote(a) + ("status" to el("OBJECT_MISSING"))))
            if (sha256(data) != a.descriptor.s("sha256Hex") || data.size.toLong() != a.descriptor.s("sizeBytes").toLong()) {
                return reply(200, JsonObject(remote(a) + ("status" to el("MISMATCH"))))
            }
            val granted = etags[key(a)]
            if (granted == null && a.crc.trim().toULongOrNull() != crc64(data).toULong()) {
                return reply(200, JsonObject(remote(a) + ("status" to el("MISMATCH"))))
            }
            a.receipt = receipt(a, data, granted)
        }
        return reply(200, remote(a))
    }

    /** The receipt of [a], its stored [data] checked: by this server's digest when a grant wrote it ([granted] its ETag), else by COS's CRC. */
    private fun receipt(a: Asset, data: ByteArray, granted: String?) = obj(
        "receiptId" to "rcpt_" + hex(12), "owner" to a.owner, "assetId" to a.descriptor.s("assetId"), "streamId" to a.descriptor.s("streamId"),
        "trackId" to a.descriptor.v("trackId").toInt(), "identityDigest" to a.identity, "objectKey" to key(a),
        "sizeBytes" to data.size.toString(), "sha256Hex" to sha256(data), "verifiedAtMs" to now().toString(),
        "verifiedBy" to if (granted != null) "BACKEND_SHA256" else "COS_CRC64",
        "location" to (if (granted != null) LOCATION else Omit), "etag" to (granted ?: Omit),
        "crc64" to (if (granted == null) crc64(data).toULong().toString() else Omit),
    )

    /** Keeps [data] as [owner]'s original [descriptor], stored and verified as a grant's upload and its verify leave one. */
    fun keep(owner: String, descriptor: JsonObject, data: ByteArray) {
        val a = Asset(owner, descriptor, crc64(data).toULong().toString(), null).also { assets[descriptor.s("assetId")] = it }
        store[key(a)] = data
        etags[key(a)] = "\"${sha256(data).take(32)}\""
        a.receipt = receipt(a, data, etags.getValue(key(a)))
    }

    private fun grant(objectKey: String, location: String): JsonObject {
        val token = hex(16)
        val expires = now() + 3_600_000
        writers[token] = objectKey to expires
        return obj(
            "method" to "PUT", "url" to "https://$HOST/$objectKey?grant=$token",
            "headers" to mapOf("if-none-match" to "*", "content-type" to "application/octet-stream"),
            "location" to location, "expiresAtMs" to expires.toString(),
        )
    }

    /** Bytes [from]-[to] of [data] as a 206 with Content-Range (the whole object without a Range). */
    fun range(data: ByteArray, range: String?): Reply {
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) } ?: return Reply(200, data, "application/octet-stream")
        val from = m.groupValues[1].toInt()
        val to = (m.groupValues[2].toIntOrNull() ?: (data.size - 1)).coerceAtMost(data.size - 1)
        if (from > to) return Reply(416, ByteArray(0), headers = mapOf("Content-Range" to "bytes */${data.size}"))
        return Reply(206, data.copyOfRange(from, to + 1), "application/octet-stream", mapOf("Content-Range" to "bytes $from-$to/${data.size}"))
    }

    /** Whether the caller may write [objectKey]: a grant for it, the scope's session token, or the owner's bearer. */
    private fun Call.mayWrite(objectKey: String): Boolean {
        val t = now()
        q["read"]?.let { return false }
        q["grant"]?.let { g -> return writers[g]?.let { it.first == objectKey && it.second > t } == true }
        header("x-cos-security-token")?.let { s -> return writers[s]?.let { objectKey.startsWith(it.first) && it.second > t } == true }
        return objectKey.startsWith("pose/${device.id}/")
    }

    init {
        b.on("GET", "/originals/{id}") { reply(200, remote(assets[p("id")]?.takeIf { it.owner == device.id })) }
        b.on("PUT", "/originals/{id}") { register(p("id"), body) }
        b.on("POST", "/originals/{id}/verify") { verify(p("id")) }
        b.on("POST", "/originals/register-batch") {
            obj("results" to body.a("items").take(64).map { e ->
                val item = e as JsonObject
                val r = register(item.s("assetId"), item)
                obj("assetId" to item.s("assetId"), "status" to r.status, "body" to Json.parseToJsonElement(r.bytes.decodeToString()))
            })
        }
        b.on("POST", "/originals/verify-batch") {
            obj("results" to body.a("assetIds").take(64).map { e ->
                val id = e.str ?: throw Fail(400, "invalid_request")
                val r = verify(id)
                obj("assetId" to id, "status" to r.status, "body" to Json.parseToJsonElement(r.bytes.decodeToString()))
            })
        }
        b.on("POST", "/originals/{id}/upload-grant") {
            val a = assets[p("id")]?.takeIf { it.owner == device.id } ?: throw Fail(404, "unknown_asset")
            grant(key(a), LOCATION)
        }
        b.on("POST", "/originals/face-grant") {
            val key = body.s("key")
            if (!key.startsWith("pose/${device.id}/voiceover-face/")) throw Fail(403, "wrong_owner")
            if (stored(key) != null || cosDir != null) throw Fail(409, "grant_not_needed")
            grant(key, "us-cos")
        }
        b.on("GET", "/regions") {
            obj("v" to 1, "locations" to listOf(
                obj("id" to "us-cos", "region" to "us", "provider" to "cos", "hosts" to listOf(HOST), "writable" to true),
                obj("id" to LOCATION, "region" to "us", "provider" to "azure-blob", "hosts" to listOf(HOST), "writable" to true),
            ))
        }
        b.on("POST", "/originals/write-scope") {
            val token = hex(24)
            val expires = now() + 3_600_000
            writers[token] = "pose/${device.id}/" to expires
            obj(
                "host" to HOST, "bucket" to BUCKET, "region" to "us", "keyPrefix" to "pose/${device.id}/",
                "tmpSecretId" to "id_" + hex(8), "tmpSecretKey" to hex(16), "sessionToken" to token,
                "expiresAtMs" to expires.toString(), "location" to "us-cos",
            )
        }
        b.on("PUT", "/originals/streams/{streamId}/timing-veto") {
            val stream = p("streamId")
            if (body.s("streamId") != stream || body.s("version") != "pose-stream-timing-veto-v1") throw Fail(400, "invalid_veto")
            if (body.s("cameraId") != device.id || assets.values.any { it.descriptor.s("streamId") == stream && it.owner != device.id }) {
                throw Fail(403, "wrong_camera")
            }
            vetoes[stream] = body
            obj("status" to "ACCEPTED", "streamId" to stream)
        }
        b.on("POST", "/originals/retention/seal") {
            device
            if (text.isBlank()) throw Fail(400, "invalid_proof")
            val at = seals.getOrPut(sha256(bytes)) { now() }
            obj("v" to "recording-retention-v1", "state" to "SEALED", "confirmedAtMs" to at)
        }
        b.on("POST", "/originals/retention/preview-capture") {
            device
            if (body.s("v") != "preview-capture-v1") throw Fail(400, "invalid_version")
            obj("v" to "preview-capture-v1", "streamId" to body.s("streamId"))
        }
        b.on("PUT", "/pose/{*key}") {
            val key = "pose/" + p("key")
            if (!mayWrite(key)) throw Fail(403, "AuthorizationFailure")
            val held = stored(key)
            if (held != null && (header("if-none-match") == "*" || header("x-cos-forbid-overwrite") == "true")) {
                return@on if (held.contentEquals(bytes)) Reply(409, ByteArray(0), headers = mapOf("x-ms-error-code" to "BlobAlreadyExists"))
                else throw Fail(409, "BlobAlreadyExists")
            }
            header("x-cos-meta-sha256")?.let { if (it.lowercase() != sha256(bytes)) throw Fail(400, "BadDigest") }
            store[key] = bytes
            etags[key] = "\"${sha256(bytes).take(32)}\""
            Reply(201, ByteArray(0), headers = mapOf("ETag" to etags.getValue(key)))
        }
        b.on("GET", "/pose/{*key}") {
            val key = "pose/" + p("key")
            if (q["read"]?.let(readers::get) != key && (q["read"] != null || !mayWrite(key) && key.split('/')[1] !in b.control.peers(device))) {
                throw Fail(403, "AuthorizationFailure")
            }
            range(stored(key) ?: throw Fail(404, "NoSuchKey"), header("Range"))
        }
    }

    companion object {
        private val CRC = LongArray(256) { i -> (0 until 8).fold(i.toLong()) { c, _ -> if (c and 1L != 0L) (c ushr 1) xor -0x3693a86a2878f0beL else c ushr 1 } }

        /** CRC-64/ECMA of [bytes], as COS reports it. */
        fun crc64(bytes: ByteArray) = bytes.fold(-1L) { c, x -> CRC[((c xor x.toLong()) and 0xff).toInt()] xor (c ushr 8) }.inv()

        /** The storage host named in grants and scopes (one of the client's built-in upload hosts). */
        const val HOST = "media.example"
        const val BUCKET = "pose-originals"
        /** The location registrations name: this server's own store, written through upload grants. */
        const val LOCATION = "loopback"
        /** The descriptor fields of the client's identity digest, in its order. */
        private val IDENTITY = listOf("streamId", "executionId", "bootId", "codecMime", "audioEnabled", "startedElapsedMs", "trackId",
            "trackKind", "codecs", "timescale", "initAssetId", "assetId", "kind", "segmentSequence", "partSequence", "independent",
            "dependencyStartPart", "decodeStartTicks", "durationTicks", "firstSampleElapsedUs", "lastSampleElapsedUs", "sizeBytes", "sha256Hex")
        /** The media host replay assets are read from: the app's configured `mediaHost` (ProductionEntryConfig). */
        const val READ_HOST = "media.app.example"
    }
}
