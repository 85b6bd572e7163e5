package video.pose.app.album

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.core.region.UploadHosts

// Downloads the face in 8 MiB chunks listed by the manifest and writes them in order
// to the target file. Each chunk must carry its own index, the exact expected size and
// an https URL on an allowed media host; cancellation and loss of foreground abort it.
internal suspend fun CoroutineScope.writeFaceChunks(target: File, chunks: JsonArray, ctx: HttpRunVoiceovers, face: VoiceoverFace) {
    target.outputStream().use { out ->
        for ((i, chunkElement) in chunks.withIndex()) {
            ensureActive(); require(ctx.foreground())
            val chunk = chunkElement as JsonObject
            // Index must equal position, so chunks cannot be reordered, repeated or skipped.
            require((chunk["idx"] as JsonPrimitive).content.toInt() == i)
            // Every chunk but the last is full; for 20,000,000 bytes, chunk 2 expects 20,000,000 −
            // 16,777,216 = 3,222,784.
            val expectChunk = minOf(8_388_608L, face.bytes - 8_388_608L * i)
            require((chunk["bytes"] as JsonPrimitive).content.toLong() == expectChunk)
            // Only https on the default port, without user info, to a readable media host.
            val chunkUrl = URL((chunk["url"] as JsonPrimitive).content)
            require(chunkUrl.protocol == "https" &&
                UploadHosts.readable(chunkUrl.host, ctx.mediaHost) &&
                chunkUrl.userInfo == null && chunkUrl.port in listOf(-1, 443))
            val conn = chunkUrl.openConnection() as HttpURLConnection
            // A redirect could lead off the checked host; a 3xx fails the status check instead.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 5_000; conn.readTimeout = 30_000
            try {
                require(conn.responseCode in 200..299)
                // Reads in 64 KiB slices; the chunk may never exceed, and must end at, its expected size.
                conn.inputStream.use { src ->
                    val piece = ByteArray(64 * 1024); var got = 0L
                    while (true) {
                        ensureActive(); require(ctx.foreground())
                        val k = src.read(piece)
                        if (k < 0) break
                        got += k
                        require(got <= expectChunk)
                        out.write(piece, 0, k)
                    }
                    require(got == expectChunk)
                }
            } finally { conn.disconnect() }
        }
        // The chunks written together must make up the face's full byte count.
        require(out.channel.position() == face.bytes)
        // Flushes the written chunks to storage before the file is treated as complete.
        out.fd.sync()
    }
}
