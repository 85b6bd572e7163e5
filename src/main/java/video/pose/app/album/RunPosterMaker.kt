/*
 * Builds a poster JPEG for one replay run. It takes the first manifest page and that page's
 * lowest-ordinal segment. It collects that segment's video parts from seq 1 onward, downloads them
 * with the track init, and joins them into a temporary MP4 through Mp4Defragmenter. It then asks
 * the thumbnailer for a frame at the segment start. The allowed gate is checked again between
 * network, disk and decode steps, so a change ends the work with null. The companion wires the
 * maker into RunPosters.
 */
package video.pose.app.album

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import video.pose.app.media.HttpReplayManifest
import video.pose.app.media.playback.ReplayUrlRefresh
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.core.interval.RunKey
import video.pose.core.media.Mp4Defragmenter
import video.pose.core.media.OriginalTickTime
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayPart
import video.pose.core.media.ReplayRun
import video.pose.core.media.ReplaySegment
import video.pose.core.media.TrackKind

class RunPosterMaker(
    private val root: File, private val manifest: ReplayManifestSource,
    private val mediaHost: String, private val allowed: () -> Boolean,
    private val thumbnails: AlbumThumbnailer = AndroidAlbumThumbnailer(320)
) {
    suspend fun make(key: RunPosterKey): File? {
        if (!allowed()) return null
        val run = ReplayRun(key.cameraId, RunKey(key.sessionId, key.runId))
        val page = (manifest.page(run, null) as? ReplayManifestResult.Page)?.page ?: return null
        if (!allowed()) return null
        val segment = page.segments.minByOrNull(ReplaySegment::ordinal) ?: return null
        val video = segment.tracks.firstOrNull { it.kind == TrackKind.VIDEO } ?: return null
        val chosen = mutableListOf<ReplayPart>()
        // Collect the leading contiguous video parts up to the one that covers the segment start.
        for (part in segment.parts.filter { it.trackId == video.trackId }.sortedBy(ReplayPart::seq)) {
            // The clip must start at seq 1, and a gap that follows rejects aborts the whole poster
            // rather than skipping parts.
            if (chosen.isEmpty() && part.seq != 1L) return null
            if (chosen.isNotEmpty() && !chosen.last().follows(part)) return null
            chosen += part
            val end = OriginalTickTime.us(part.decodeStartTicks + part.durationTicks, video.timescale)
            // For example, with timescale 90000, start 0 and duration 180000, the end is 2,000,000
            // µs, so a segment starting at 1,500,000 µs stops after one part.
            if (end > segment.fromUs) break
            // After four parts that still end at or before the segment start, the poster is given
            // up.
            if (chosen.size >= 4) return null
        }
        // This covers a segment with no video parts; if the parts run out before passing the
        // segment start, the collected ones are still used.
        if (chosen.isEmpty()) return null
        val size = video.init.sizeBytes + chosen.sumOf { it.asset.sizeBytes }
        // The size is checked against the 32 MiB cap (33,554,432 bytes) before any download
        // starts.
        if (size > MAX_READ_BYTES) return null
        root.mkdirs()
        // The NUL separators keep ids such as "a","bc" and "ab","c" from hashing the same.
        val name = RunPosters.hash("${key.cameraId}\u0000${key.sessionId}\u0000${key.runId}".toByteArray())
        val clip = File(root, "$name.mp4.tmp")
        val picture = File(root, "$name.jpg.tmp")
        val reader = VerifiedOriginalByteReader(
            key.cameraId, mediaHost, { !allowed() }, { ReplayUrlRefresh.Later }, memoryLimit = MAX_READ_BYTES
        )
        // The finally block keeps the picture only when this ends true.
        var kept = false
        try {
            val init = read(reader, video.init) ?: return null
            // Because map is inline, this return leaves make itself.
            val parts = chosen.map { read(reader, it.asset) ?: return null }
            if (!allowed()) return null
            clip.outputStream().use { output ->
                Mp4Defragmenter.write(
                    Mp4Defragmenter.Input(init, parts.map { bytes -> { bytes } }, null, emptyList(), 0, 1152921504606846975L)
                ) { b, offset, length ->
                    check(allowed())
                    output.write(b, offset, length)
                }
            }
            if (!allowed()) return null
            val first = OriginalTickTime.us(chosen.first().decodeStartTicks, video.timescale)
            // The seek offset is measured from the clip's first decode time: a segment start of
            // 1,500,000 µs with a clip starting at 0 seeks 1,500,000 µs, and negatives clamp to 0.
            kept = thumbnails.make(clip, (segment.fromUs - first).coerceAtLeast(0), picture) && allowed()
            return picture.takeIf { kept }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not turn it into a plain
            // null.
            throw e
        } catch (e: Exception) {
            return null
        } finally {
            reader.close(); clip.delete()
            if (!kept) picture.delete()
        }
    }

    private suspend fun read(reader: VerifiedOriginalByteReader, asset: ReplayAsset): ByteArray? {
        if (!allowed()) return null
        val bytes = reader.read(asset) ?: return null
        // The bytes are copied into a heap array before use closes the reader's buffer.
        return bytes.use { ByteArray(it.size).also { out -> it.copyTo(0, out, 0, out.size) } }
    }

    companion object {
        private const val MAX_READ_BYTES = 32L shl 20

        fun create(
            context: Context, parent: CoroutineScope, baseUrl: String, mediaHost: String,
            credential: () -> String, active: () -> Boolean, quiet: () -> Boolean,
            changed: () -> Unit, allowLoopback: Boolean = false
        ): RunPosters {
            val network = context.getSystemService(ConnectivityManager::class.java)
            // Posters are made only while active and quiet, with some active network that is not
            // metered.
            val allowed = {
                active() && quiet() && network?.activeNetwork != null && !network.isActiveNetworkMetered
            }
            val maker = RunPosterMaker(
                File(context.cacheDir, "run-poster-work"),
                HttpReplayManifest(baseUrl, credential, mediaHost, allowLoopback = allowLoopback, lane = HttpReplayManifest.Lane("pose-poster-manifest")),
                mediaHost, allowed
            )
            return RunPosters(
                File(context.cacheDir, "run-posters"), parent,
                HttpRunPosters(baseUrl, credential, allowLoopback), active, allowed, maker::make, changed
            )
        }
    }
}
