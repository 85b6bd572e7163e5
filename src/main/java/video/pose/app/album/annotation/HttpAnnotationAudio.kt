/*
 * Moves the audio recorded for annotation marks between local files under root and the server.
 * stage reads one mark's file, checks its path, size, hash and part count, then PUTs it in 32 KiB
 * base64 parts and checks each reply's echo. read GETs one mark's audio and accepts it only if
 * every metadata field and the decoded bytes match the expected MarkAudio. materialize stores
 * read's bytes under a derived name through a temp file and rename. Every request goes through
 * call under the shared LANE, and each step rechecks that current() still equals the caller's
 * principal and that readGeneration() is unchanged.
 */
package video.pose.app.album.annotation

import android.util.Base64
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.album.ClipKey
import video.pose.app.album.MarkAudio
import video.pose.app.album.RunKey
import video.pose.app.album.RunMarkRow
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.app.speech.SpeechPrincipal

/**
 * readGeneration defaults to a constant 0, so unless the caller supplies a changing counter, the
 * generation checks never fail and only the principal comparison can stop work.
 */
class HttpAnnotationAudio(
    baseUrl: String,
    credential: () -> String,
    private val root: File,
    private val current: () -> SpeechPrincipal,
    private val readGeneration: () -> Long = { 0L },
) : AnnotationAudioRemote {
    private val http = V2Http(
        baseUrl,
        credential,
        connectTimeoutMs = 5_000,
        readTimeoutMs = 15_000,
        deadlineMs = 20_000L,
        lane = LANE,
    )

    // Returns true only when every part was acknowledged. A failed request, an invalid reply or a
    // principal or generation change returns false, and parts already sent stay sent.
    override suspend fun stage(row: RunMarkRow, principal: SpeechPrincipal): Boolean {
        val generation = readGeneration()
        // The generation is captured before the principal check, so a change between the two reads
        // is seen here.
        if (current() != principal || readGeneration() != generation) return false
        val file = File(root, row.audioStem)
        // Comparing canonical paths keeps a stem such as "../x" from reaching a file outside root,
        // and the length must equal the row's recorded size.
        if (row.audioStem.isEmpty() ||
            !file.canonicalFile.toPath().startsWith(root.canonicalFile.toPath()) ||
            !file.isFile || file.length() != row.audioBytes
        ) return false
        // Accepted sizes run from 20 to 196,627 bytes; read enforces the same range on downloads.
        if (row.audioBytes !in 20L until 196_628L) return false
        val total = file.readBytes()
        // Part count is a ceiling division: 40,000 bytes gives (40000 + 32767) / 32768 = 2 parts,
        // and exactly 32,768 bytes gives 1.
        if (AnnotationAttachmentDomain.hash(total) != row.audioSha256 ||
            row.audioParts != (total.size + 32767) / 32768
        ) return false

        // Upload the audio in 32 KiB parts, each acknowledged with its index and digest.
        for (index in 0 until row.audioParts) {
            if (current() != principal || readGeneration() != generation) return false
            // For the 40,000-byte example, index 1 starts at 32,768 and ends at 40,000, so it
            // sends 7,232 bytes.
            val start = index * 32768
            val bytes = total.copyOfRange(start, minOf(total.size, start + 32768))
            val sha = AnnotationAttachmentDomain.hash(bytes)
            val body = buildJsonObject {
                put("v", "mark-audio-v1")
                put("key", keyJson(RunKey(row.riderId, ClipKey(row.sessionId, row.runId)), row.id))
                put("principal", buildJsonObject {
                    put("deviceId", principal.deviceId)
                    put("accountId", principal.accountId)
                    put("bindingVersion", principal.bindingVersion)
                })
                put("idx", index)
                put("sha256", sha)
                put("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP))
            }.toString()
            // run is inline, so return false inside it leaves stage itself. Cancellation is
            // rethrown so that coroutine cancellation propagates instead of becoming false. A null
            // from call also ends the upload.
            val response =
                run {
                    try {
                        call(
                            "PUT",
                            "/recordings/marks/audio",
                            body,
                            principal,
                            8 * 1024,
                        )
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (error: Exception) {
                        return false
                    }
                } ?: return false
            // The principal or generation may have changed while the request was in flight, so the
            // reply is ignored if either did.
            if (current() != principal || readGeneration() != generation) return false
            if (response.status !in 200..299) return false
            // uniqueKeys is applied to the raw body first; anything it throws, and any parse
            // failure, counts as invalid through runCatching. The reply must hold exactly v, idx
            // and sha256, echoing this part's index and digest.
            val valid = runCatching {
                HttpReplayManifest.uniqueKeys(response.body)
                val json = Json.parseToJsonElement(response.body).jsonObject
                json.keys == setOf("v", "idx", "sha256") &&
                    json["v"]?.jsonPrimitive?.content == "mark-audio-v1" &&
                    json["idx"]?.jsonPrimitive?.intOrNull == index &&
                    json["sha256"]?.jsonPrimitive?.content == sha
            }.getOrDefault(false)
            if (!valid) return false
        }
        return true
    }

    // Returns the verified bytes, or null on any failure, mismatch or principal or generation
    // change.
    override suspend fun read(
        key: RunKey,
        markId: String,
        audio: MarkAudio,
        principal: SpeechPrincipal,
    ): ByteArray? {
        val generation = readGeneration()
        if (current() != principal || readGeneration() != generation) return null
        // mapOf keeps insertion order, so the parameters always appear in the same order, each
        // form-encoded as UTF-8.
        val path =
            mapOf(
                "riderId" to key.riderId,
                "sessionId" to key.clip.sessionId,
                "runId" to key.clip.runId,
                "markId" to markId,
            ).entries.joinToString("&") { (name, value) ->
                "$name=${URLEncoder.encode(value, "UTF-8")}"
            }
        val response =
            run {
                try {
                    // The 300 KiB response limit leaves room for the base64 of the largest
                    // accepted audio, about 262,172 characters, plus the JSON around it.
                    call("GET", "/recordings/marks/audio?$path", null, principal, 300 * 1024)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (error: Exception) {
                    return null
                }
            } ?: return null
        if (current() != principal || readGeneration() != generation) return null
        if (response.status !in 200..299) return null
        return runCatching {
            HttpReplayManifest.uniqueKeys(response.body)
            val json = Json.parseToJsonElement(response.body).jsonObject
            require(json.keys == setOf("v", "key", "audio", "bytes"))
            require(json["v"]?.jsonPrimitive?.content == "mark-audio-v1")
            // JsonObject equality is structural, so the echoed key must hold the same four fields
            // with the same values.
            require(json["key"] == keyJson(key, markId))
            val value = json.getValue("audio").jsonObject
            require(value.keys == setOf("bytes", "sha256", "parts", "durationMs", "preSkipSamples"))
            require(value["bytes"]?.jsonPrimitive?.longOrNull == audio.bytes)
            require(value["sha256"]?.jsonPrimitive?.content == audio.sha256)
            require(value["parts"]?.jsonPrimitive?.intOrNull == audio.parts)
            require(value["durationMs"]?.jsonPrimitive?.longOrNull == audio.durationMs)
            require(value["preSkipSamples"]?.jsonPrimitive?.intOrNull == audio.preSkipSamples)
            // Invalid base64 throws IllegalArgumentException, which runCatching turns into null.
            val decoded = Base64.decode(
                json.getValue("bytes").jsonPrimitive.content,
                Base64.NO_WRAP,
            )
            require(decoded.size.toLong() == audio.bytes)
            require(decoded.size in 20 until 196_628)
            require(AnnotationAttachmentDomain.hash(decoded) == audio.sha256)
            decoded
        }.getOrNull()
    }

    suspend fun materialize(
        key: RunKey,
        markId: String,
        audio: MarkAudio,
        p: SpeechPrincipal,
    ): AnnotationAudioCapture? {
        // The generation is captured before read, so a change during the download is also caught
        // at the check inside withContext.
        val generation = readGeneration()
        val bytes = read(key, markId, audio, p) ?: return null
        return withContext(Dispatchers.IO) {
            if (current() != p || readGeneration() != generation) return@withContext null
            val marker = keyJson(key, markId)
            // The name hashes the key, account, binding version and audio digest joined by NUL
            // characters. The same audio under a different account or binding therefore gets a
            // different file.
            val hex = AnnotationAttachmentDomain.hash(
                "$marker\u0000${p.accountId}\u0000${p.bindingVersion}\u0000${audio.sha256}"
                    .toByteArray(Charsets.UTF_8),
            )
            val name = "remote-$hex.ann"
            if (!root.isDirectory && !root.mkdirs()) return@withContext null
            val target = File(root, name)
            // An existing file is reused only if its size and hash match; otherwise the method
            // returns null and leaves that file in place.
            if (target.exists()) {
                if (
                    target.length() != audio.bytes ||
                        AnnotationAttachmentDomain.hash(target.readBytes()) != audio.sha256
                ) return@withContext null
            } else {
                // Bytes are written and synced to a .part file, then renamed, so the target name
                // never points at a partly written file.
                val temp = File(root, "$name.part")
                temp.outputStream().use { output ->
                    output.write(bytes)
                    output.flush()
                    output.fd.sync()
                }
                if (current() != p || readGeneration() != generation) return@withContext null
                if (!temp.renameTo(target)) return@withContext null
            }
            if (current() != p || readGeneration() != generation) return@withContext null
            AnnotationAudioCapture(
                file = target,
                bytes = audio.bytes,
                sha256 = audio.sha256,
                parts = audio.parts,
                durationMs = audio.durationMs,
                preSkipSamples = audio.preSkipSamples,
            )
        }
    }

    private suspend fun call(
        method: String,
        path: String,
        body: String?,
        p: SpeechPrincipal,
        limit: Int,
    ): V2Http.Response? {
        LANE.lock()
        try {
            // The lock is held while waiting; if LANE.idle() does not finish within 5 seconds, no
            // request is made.
            if (withTimeoutOrNull(5_000) { LANE.idle() } == null) return null
            // This throws CancellationException if the coroutine was cancelled during the wait.
            coroutineContext.ensureActive()
            if (current() != p) return null
            return http.execute(
                method,
                path,
                body,
                limit,
                8 * 1024,
                headers = annotationPrincipalHeaders(p),
            )
        } finally {
            // The lock is released in finally, so an exception or cancellation during the request
            // cannot leave it held.
            LANE.unlock()
        }
    }

    companion object {
        /**
         * Living in the companion object, LANE is shared by every instance, so all of their calls
         * serialize on it.
         */
        val LANE = HttpReplayManifest.Lane("pose-annotation-audio")

        /**
         * Builds the mark key used both in upload bodies and to check the key echoed by read.
         */
        internal fun keyJson(key: RunKey, id: String): JsonObject =
            buildJsonObject {
                put("riderId", key.riderId)
                put("sessionId", key.clip.sessionId)
                put("runId", key.clip.runId)
                put("markId", id)
            }
    }
}
