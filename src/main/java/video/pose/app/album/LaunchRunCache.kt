/*
 * Keeps up to 24 server runs per principal and channel as a JSON array of encoded observations.
 * save writes them through a temp file that is then renamed onto the target file. rows reads them
 * back, filters and pages them, and returns an empty list when the file is missing, too large or
 * cannot be parsed.
 */
package video.pose.app.album

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import video.pose.core.album.AlbumRunCursor
import video.pose.core.album.AlbumRunQuery
import video.pose.core.album.ServerRun
import video.pose.core.album.ServerRunObservation

/** Bounded file cache of server runs, one file per principal and channel. */
class LaunchRunCache(private val root: File) {
    // The file name is the SHA-256 hex digest of "principal/channel".
    private fun file(principal: String, channel: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest("$principal/$channel".toByteArray())
        // Each byte becomes two lowercase hex digits, so every name is 64 characters long.
        val name = digest.joinToString("") { "%02x".format(it) }
        return File(root, "$name.json")
    }

    fun remove(principal: String, channel: String) {
        file(principal, channel).delete()
    }

    fun save(principal: String, channel: String, runs: List<ServerRun>) {
        root.mkdirs()
        val destination = file(principal, channel)
        val pending = File.createTempFile("launch-", ".tmp", root)
        try {
            // Only the first 24 runs are kept, and each one is stored as an encoded JSON string
            // element.
            pending.writeText(JsonArray(runs.take(24).map { JsonPrimitive(AlbumCacheJson.encode(ServerRunObservation(it))) }).toString())
            check(pending.renameTo(destination))
        } finally {
            // After a successful rename no temp file is left to delete, so this only clears
            // leftovers when the write or rename fails.
            pending.delete()
        }
    }

    fun rows(
        principal: String,
        channel: String,
        after: AlbumRunCursor?,
        limit: Int,
        query: AlbumRunQuery,
    ): List<ServerRunObservation> {
        val source = file(principal, channel)
        // Files over 2 MiB are skipped without being read.
        if (!source.isFile || source.length() > 2 * 1024 * 1024) return emptyList()
        return runCatching {
            Json.parseToJsonElement(source.readText()).jsonArray
                .take(24)
                .map { AlbumCacheJson.decodeRun(it.jsonPrimitive.content, 0) }
                .filter { query.takes(it.run) && (after == null || AlbumRunCursor.of(it.run) > after) }
                .sortedBy { AlbumRunCursor.of(it.run) }
                .take(limit)
        }.getOrDefault(emptyList())
    }
}
