/*
 * Fetches batches of run posters and uploads single posters over HTTP, checking every reply field
 * before accepting it. Both fetch and put take the lane lock, wait up to two seconds for the lane
 * to go idle, send the request, and then unlock in a finally block. Replies must have status 200
 * and version 1. Poster bytes are accepted only when RunPosters.hash of the decoded data equals
 * the advertised id. Failures inside attempt become a fallback value.
 */
package video.pose.app.album

import java.net.URI
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

class HttpRunPosters(
    baseUrl: String,
    credential: () -> String,
    allowLoopback: Boolean = false
) : RunPostersRemote {
    private val lane = HttpReplayManifest.Lane("pose-run-posters")
    private val http = V2Http(baseUrl, credential, 5000, 10000, 15000L, lane = lane, strictUtf8 = true)
    init {
        val u = URI(baseUrl)
        // The base URL must have no user info, query or fragment. It must either use https with a
        // host that HttpReplayManifest.approved accepts, or, only when allowLoopback is set, use
        // plain http to 127.0.0.1. Any other URL makes construction throw.
        require(u.userInfo == null && u.rawQuery == null && u.fragment == null &&
            (u.scheme == "https" && HttpReplayManifest.approved(u.host) || allowLoopback && u.scheme == "http" && u.host == "127.0.0.1"))
    }
    override suspend fun fetch(keys: List<RunPosterKey>): Map<RunPosterKey, RunPoster> {
        // This check sits outside attempt, so an oversized batch throws to the caller instead of
        // returning an empty map.
        require(keys.size <= RunPosters.BATCH)
        return attempt(emptyMap()) {
        val body = buildJsonObject {
            put("v", 1); put("keys", buildJsonArray { keys.forEach { add(buildJsonObject {
                put("cameraId", it.cameraId); put("sessionId", it.sessionId); put("runId", it.runId) }) } }) }.toString()
        // The lane must go idle within two seconds before the request is sent.
        lane.lock(); val r = try { check(withTimeoutOrNull(2000L) { lane.idle(); true } == true)
            // If the idle wait times out, check throws inside try. The finally still unlocks, and
            // attempt returns the empty map.
            http.execute("POST", "/recordings/posters", body, 4_300_000) } finally { lane.unlock() }
        require(r.status == 200); HttpReplayManifest.uniqueKeys(r.body); val j = Json.parseToJsonElement(r.body).jsonObject
        require(j.getValue("v").jsonPrimitive.int == 1); val posters = j.getValue("posters").jsonArray
        // The server may return fewer rows than keys, and missing keys are simply absent from the
        // result. Returning more rows than keys fails the batch.
        require(posters.size <= keys.size); val out = LinkedHashMap<RunPosterKey, RunPoster>()
        for (row in posters) { val rec = row.jsonObject; val key = RunPosterKey(rec.getValue("cameraId").jsonPrimitive.content,
            rec.getValue("sessionId").jsonPrimitive.content, rec.getValue("runId").jsonPrimitive.content)
            // A row naming an unrequested or already-seen key fails the whole batch, not just that
            // row.
            require(key in keys && key !in out); val id = rec.getValue("id").jsonPrimitive.content
            val data = rec.getValue("data").jsonPrimitive.content
            require(RunPosters.ID.matches(id) && data.length <= 87_384 &&
                rec.getValue("mime").jsonPrimitive.content in setOf("image/jpeg", "image/webp"))
            val bytes = Base64.getDecoder().decode(data); require(bytes.size in 1..RunPosters.MAX_BYTES && RunPosters.hash(bytes) == id)
            // The framed entry is optional. runCatching turns any failure in it into null, so a
            // bad framed entry is dropped and the main poster is kept.
            val framed = (rec["framed"] as? kotlinx.serialization.json.JsonObject)?.let { v -> runCatching {
                val seqText = v.getValue("framedSeq").jsonPrimitive.content
                // This accepts "0" or "42" but rejects "007". A 19-digit value above
                // Long.MAX_VALUE makes toLong throw, and runCatching absorbs that.
                require(Regex("0|[1-9][0-9]{0,18}").matches(seqText))
                val s = seqText.toLong(); val d = v.getValue("data").jsonPrimitive.content
                val fid = v.getValue("id").jsonPrimitive.content; require(RunPosters.ID.matches(fid) && d.length <= 87_384 &&
                    v.getValue("mime").jsonPrimitive.content in setOf("image/jpeg", "image/webp"));
                val b = Base64.getDecoder().decode(d)
                require(b.size in 1..RunPosters.MAX_BYTES && RunPosters.hash(b) == fid); FramedPoster(fid, b, s)
            }.getOrNull() }; out[key] = RunPoster(id, bytes, framed)
        }
        out
        }
    }
    /**
     * Returns the id the server assigns, or null on any failure. Each key part is passed through
     * http.query before it goes into the query string.
     */
    override suspend fun put(key: RunPosterKey, bytes: ByteArray): String? = attempt(null) {
        require(bytes.size in 1..RunPosters.MAX_BYTES); val query = "cameraId=${http.query(key.cameraId)}&" +
            "sessionId=${http.query(key.sessionId)}&runId=${http.query(key.runId)}"
        lane.lock(); val r = try { check(withTimeoutOrNull(2000L) { lane.idle(); true } == true)
            http.execute("PUT", "/recordings/poster?$query", successLimit = 1024, bytes = bytes, contentType = "image/jpeg") }
        finally { lane.unlock() }; require(r.status == 200); HttpReplayManifest.uniqueKeys(r.body); val j = Json.parseToJsonElement(r.body).jsonObject
        require(j.getValue("v").jsonPrimitive.int == 1); j.getValue("id").jsonPrimitive.content.also { require(RunPosters.ID.matches(it)) }
    }
    /**
     * CancellationException is rethrown first so coroutine cancellation is not swallowed as an
     * ordinary failure. Throwables that are not Exceptions still propagate.
     */
    private suspend fun <T> attempt(fallback: T, block: suspend () -> T): T = try { block() } catch (e: CancellationException) {
        throw e } catch (e: Exception) { fallback }
}
