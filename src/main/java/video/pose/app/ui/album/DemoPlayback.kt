package video.pose.app.ui.album

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray

import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Playable
import video.pose.app.album.demos.DemoCopies
import video.pose.app.album.demos.DemoCopyStatus
import video.pose.app.album.demos.DemoEntry
import video.pose.app.album.demos.DemoJson

/**
 * What the demo row is allowed to play. The only route to [Playable] is [of], and it
 * admits an entry only when the entry is a published demo **and** its copy is offline
 * on disk.
 *
 * The clip paths are taken straight out of the persisted projection and re-checked
 * against the demo's own directory, and the displayed title, camera, stream and
 * duration come from the row's stored `metadataJson`.
 */
data class DemoPlayback internal constructor(
    val demoId: String,
    val title: String,
    val cameraId: String,
    val streamId: String,
    val durationMs: Long,
    val playable: Playable,
) {
    companion object {
        /**
         * @return the demo's [Playable], or null when it is not a playable published
         *   demo.
         */
        suspend fun of(copies: DemoCopies, entry: DemoEntry.Published): DemoPlayback? {
            val status = copies.status(entry.id)
                ?.takeIf { it.copyStatus == DemoCopyStatus.OFFLINE } ?: return null

            // Metadata that fails to decode, or that names another id, yields null instead of
            // throwing.
            val metadata = status.metadataJson
                ?.let { runCatching { DemoJson.decodePublished(it) }.getOrNull() }
                ?.takeIf { it.id == entry.id }
                ?: return null
            // Refuse a row whose metadata no longer names the demo it was filed under.
            if (metadata.cameraId != status.cameraId || metadata.streamId != status.streamId) {
                return null
            }

            // The projection must parse as a JSON array; anything else yields null.
            val projection = status.projectionJson
                ?.let { runCatching { Json.parseToJsonElement(it).jsonArray }.getOrNull() }
                ?: return null

            val verified = withContext(Dispatchers.IO) {
                // A demo with no owned directory cannot pass the path check, so it is not
                // playable.
                val dir = copies.ownedDirectory(entry.id) ?: return@withContext null
                // These lists stay parallel: index i of each describes the same clip.
                val files = ArrayList<File>()
                val sources = ArrayList<ClipPlaybackSource>()

                /**
                 * One persisted entry names its clip. The file must sit *directly* in the
                 * demo's own directory and carry a valid timescale and duration.
                 */
                fun add(element: JsonElement): Boolean {
                    val clip = element as? JsonObject ?: return false
                    val name = (clip["file"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                        ?: return false
                    // The file name is persisted data; refuse anything that would
                    // resolve outside the demo's own directory.
                    if (name.contains('/') || name.contains("..")) return false
                    val file = File(dir, name).takeIf { it.isFile } ?: return false
                    // Comparing canonical forms also refuses a name that is a symbolic link
                    // resolving to a file outside the demo's directory.
                    if (file.canonicalFile.parentFile != dir.canonicalFile) return false

                    val streamId = (clip["streamId"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                        ?: return false
                    // The content of a numeric or quoted primitive is accepted, but "1.5" or an
                    // overflowing value fails toLongOrNull and rejects the clip.
                    val timescale = (clip["timescale"] as? JsonPrimitive)?.content?.toLongOrNull()
                        ?: return false
                    val startTicks = (clip["startTicks"] as? JsonPrimitive)?.content?.toLongOrNull()
                        ?: return false
                    val durationUs = (clip["durationUs"] as? JsonPrimitive)?.content?.toLongOrNull()
                        ?: return false
                    if (timescale !in 1L..1_000_000L || durationUs <= 0L) return false
                    files.add(file)
                    sources.add(ClipPlaybackSource(streamId, startTicks, timescale, durationUs))
                    return true
                }

                for (clip in projection) {
                    // One bad entry rejects the whole demo; entries are never skipped, so the clip
                    // list always matches the projection in full.
                    if (!add(clip)) return@withContext null
                }
                // An empty projection counts as nothing to play.
                if (files.isNotEmpty()) files to sources else null
            } ?: return null

            // The reads were not atomic. If the row changed or the dataset was fenced
            // while they ran, report that as "nothing to play".
            val (paths, sources) = verified
            val after = copies.status(entry.id) ?: return null
            // Any write to the row between the two reads changes changedAtMs, so comparing it
            // shows whether the first snapshot still holds.
            if (after.copyStatus != DemoCopyStatus.OFFLINE || after.changedAtMs != status.changedAtMs) {
                return null
            }
            // The fence is checked here and also handed to the Playable.
            val fence = copies.fenceFor(entry.id)
            if (fence.value) return null

            // Microseconds to milliseconds truncates, e.g. 1_999_999 µs gives 1999 ms.
            return DemoPlayback(
                demoId = entry.id,
                title = metadata.title,
                cameraId = metadata.cameraId,
                streamId = metadata.streamId,
                durationMs = metadata.durationUs / 1000,
                playable = Playable(
                    files = paths,
                    durationMs = metadata.durationUs / 1000,
                    fenced = fence,
                    sources = sources,
                ),
            )
        }
    }
}
