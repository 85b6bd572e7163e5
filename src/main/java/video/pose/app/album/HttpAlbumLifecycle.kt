/*
 * Talks to the album lifecycle service over HTTP through one V2Http client tagged with its own
 * manifest lane. put posts a row and turns refusal statuses into exceptions or a locally settled
 * row. changes and bin follow cursor-linked pages until the server sends no next cursor, checking
 * that each new cursor differs from the one just sent. bin items are validated and built into rows
 * by decode and displayOf. seal and declarePreviewCapture are single posts that report success
 * through their return value.
 */
package video.pose.app.album

import kotlinx.serialization.json.*
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/**
 * HTTP client for the album lifecycle endpoints. Refusals map to [LifecycleRefused]
 * or [UnknownRun]; other non-2xx answers return null.
 */
class HttpAlbumLifecycle(baseUrl: String, credential: () -> String) : AlbumLifecycleRemote {
    private val lane = HttpReplayManifest.Lane("pose-album-lifecycle")
    private val http = V2Http(baseUrl, credential, 5000, 10000, 15000L, lane = lane)

    override suspend fun put(row: AlbumLifecycleRow): AlbumLifecycleRow? {
        val response = http.execute("POST", "/recordings/lifecycle", lifecycleBody(row))
        if (response.status == 404) throw UnknownRun()
        // This must run before the 403 check below, which otherwise maps every 403 to INVALID.
        if (response.status == 403 && row.state == "PURGED") {
            throw LifecycleRefused(LifecycleRefused.Kind.LEFT_TO_EXPIRE)
        }
        if (response.status == 409) throw LifecycleRefused(LifecycleRefused.Kind.UNSETTLED)
        if (response.status == 400 || response.status == 403) throw LifecycleRefused(LifecycleRefused.Kind.INVALID)
        // 410: settle the row locally as expired, unless it was already purged.
        if (response.status == 410) {
            // For example, a TRASH row answered with 410 becomes EXPIRED with pending cleared,
            // while a PURGED row keeps PURGED.
            return row.copy(state = if (row.state == "PURGED") "PURGED" else "EXPIRED", pending = false)
        }
        if (response.status !in 200..299) return null
        return lifecycleReply(row, response.body)
    }

    override suspend fun changes(channel: String, after: String?): LifecycleChanges? {
        var cursor = after
        // Starts at the caller's cursor, so if no page reports a cursor the caller's position is
        // handed back unchanged.
        var tombstone = after
        val items = mutableListOf<LifecycleChange>()
        while (true) {
            val query = "channel=${http.query(channel)}" +
                (cursor?.let { "&after=${http.query(it)}" } ?: "")
            val response = http.execute("GET", "/recordings/lifecycle/changes?$query")
            if (response.status !in 200..299) return null
            val page = parseChanges(response.body)
            items += page.items
            tombstone = page.cursor ?: tombstone
            val next = page.next
            // Progress guard: a server that repeats its own cursor must not spin us.
            check(next == null || next != cursor)
            // A null next ends paging; otherwise the next request asks for the page after it.
            cursor = next ?: break
        }
        return LifecycleChanges(items, tombstone)
    }

    /**
     * Same as bin with no channel filter.
     */
    override suspend fun list(owner: String): List<AlbumLifecycleRow> =
        bin(owner, null)

    override suspend fun bin(owner: String, channel: String?): List<AlbumLifecycleRow> {
        val rows = mutableListOf<AlbumLifecycleRow>()
        var cursor: String? = null
        while (true) {
            val query = listOfNotNull(
                channel?.let { "channel=${http.query(it)}" },
                cursor?.let { "after=${http.query(it)}" },
            )
            // For example, channel "c" and cursor "x" give "?channel=c&after=x"; with neither, no
            // query string is added.
            val suffix = if (query.isEmpty()) "" else "?${query.joinToString("&")}"
            val response = http.execute("GET", "/recordings/recycle-bin$suffix")
            // Unlike changes, a failed page throws here instead of returning null, so rows
            // gathered from earlier pages are lost.
            check(response.status in 200..299)
            val page = Json.parseToJsonElement(response.body).jsonObject
            check(page["v"]?.jsonPrimitive?.content == "recording-retention-v1")
            // Bin rows take the owner from the caller and a changedAtMs of zero.
            rows += page.getValue("items").jsonArray.map { decode(it.jsonObject, owner, 0L) }
            val next = (page["next"] as? JsonPrimitive)?.contentOrNull
            check(next == null || next != cursor)
            cursor = next ?: break
        }
        return rows
    }

    private fun decode(o: JsonObject, owner: String, changed: Long): AlbumLifecycleRow {
        // Only the four known states are accepted.
        val state = o.getValue("state").jsonPrimitive.content
        // Any other state throws IllegalArgumentException, which aborts the whole bin listing.
        require(state in setOf("ACTIVE", "TRASH", "EXPIRED", "PURGED"))
        return AlbumLifecycleRow(
            owner = owner,
            sessionId = o.getValue("sessionId").jsonPrimitive.content,
            runId = o.getValue("runId").jsonPrimitive.content,
            state = state,
            deletedAtMs = (o["deletedAtMs"] as? JsonPrimitive)?.longOrNull,
            expiresAtMs = (o["expiresAtMs"] as? JsonPrimitive)?.longOrNull,
            pending = false,
            changedAtMs = changed,
            displayJson = displayOf(o, owner),
        )
    }

    /** The row's "recording" object as JSON, or null when the server sent none. */
    private fun displayOf(o: JsonObject, owner: String): String? {
        val recording = o["recording"] as? JsonObject ?: return null
        // Tag the recording with its rider when the server names someone other than the owner.
        val server = (o["riderId"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // For owner "a" and riderId "b" the recording gains rider "b", replacing any rider key it
        // already had; a non-string riderId is ignored.
        val merged = if (server != null && server != owner) {
            JsonObject(recording + ("rider" to JsonPrimitive(server)))
        } else {
            recording
        }
        return merged.toString()
    }

    override suspend fun seal(proof: String): Pair<String, Long>? {
        val response = http.execute("POST", "/originals/retention/seal", proof)
        if (response.status !in 200..299) return null
        val o = Json.parseToJsonElement(response.body).jsonObject
        check(o["v"]?.jsonPrimitive?.content == "recording-retention-v1")
        val state = o.getValue("state").jsonPrimitive.content
        require(state in setOf("SEALED", "RETIRING", "RETIRED"))
        // A missing or non-numeric confirmedAtMs throws rather than returning null.
        return state to o.getValue("confirmedAtMs").jsonPrimitive.long
    }

    override suspend fun declarePreviewCapture(streamId: String): Boolean {
        val body = buildJsonObject {
            put("v", "preview-capture-v1")
            put("streamId", streamId)
        }.toString()
        val response = http.execute("POST", "/originals/retention/preview-capture", body)
        // Only the status is used; the reply body is ignored.
        return response.status in 200..299
    }
}
