/*
 * Creating the stage wipes any leftover staging directory and makes a fresh one. publish then
 * writes the clips and projection and swaps the directory into place. On any failure path,
 * deleteStagingIfNotPublished cleans up what is left. The published flag ties these steps
 * together: it is set only after the rename succeeds.
 */
package video.pose.app.album.demos

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.core.media.MediaFormatException
import video.pose.core.media.Mp4Defragmenter
import video.pose.core.media.OriginalTickTime

/**
 * One fetch attempt's staging directory beside [targetDir]. Publishing writes one MP4 per segment,
 * drops the staged parts and renames the directory to [targetDir]; until then nothing is at
 * [targetDir].
 */
internal class Mp4DirectoryStage(private val targetDir: File) {
    /**
     * The staging directory is a sibling named "<target>.staging", so the rename stays inside one
     * parent directory.
     */
    val staging = File(targetDir.absoluteFile.parentFile, "${targetDir.name}.staging")
        .apply { deleteRecursively(); mkdirs() }
    private var published = false

    /** The clips and their projection (one entry per clip: file, stream, timescale, window). */
    fun publish(directory: ReplayDirectory): DemoAssetFetcher.Result = try {
        val entries = ArrayList<JsonObject>()
        // Times are rebased to the stream base, so the window passed on is fromUs - base to toUs -
        // base.
        val clips = directory.segments.mapIndexed { index, segment ->
            val first = segment.video.first().first
            val timescale = first.asset.timescale
            val base = DemoManifestFetcher.streamBaseUs(first, timescale)
            val clip = File(staging, "clip-$index.mp4")
            // The clip is synced to disk before the directory is renamed.
            val written = FileOutputStream(clip).use { out ->
                Mp4Defragmenter.write(
                    Mp4Defragmenter.Input(
                        segment.videoInit.readBytes(), segment.video.map { (_, file) -> { file.readBytes() } },
                        segment.audioInit?.readBytes(), segment.audio.orEmpty().map { (_, file) -> { file.readBytes() } },
                        segment.fromUs - base, segment.toUs - base,
                    ),
                ) { bytes, offset, size -> out.write(bytes, offset, size) }.also { out.fd.sync() }
            }
            val startTicks = Mp4Defragmenter.editStartTicks(segment.fromUs - base, first.decodeStartTicks, timescale)
            entries += buildJsonObject {
                put("file", clip.name)
                put("streamId", segment.streamId)
                put("timescale", timescale)
                put("startTicks", startTicks)
                put("startUs", OriginalTickTime.us(startTicks, timescale))
                put("durationUs", written.durationUs)
            }
            clip
        }
        // Everything except the written clips is removed, so the directory holds only MP4s.
        staging.listFiles()?.filter { it !in clips }?.forEach(File::delete)
        // The old target is deleted first, so until the rename succeeds nothing is at targetDir.
        targetDir.deleteRecursively()
        if (!staging.renameTo(targetDir)) throw IOException("rename")
        published = true
        DemoAssetFetcher.Result.Ready(clips.map { File(targetDir, it.name) }, JsonArray(entries).toString())
    } catch (error: MediaFormatException) {
        DemoAssetFetcher.Result.Failed("mp4:${error.reason}")
    } catch (error: IOException) {
        DemoAssetFetcher.Result.Failed("publish")
    }

    fun deleteStagingIfNotPublished() {
        if (!published) staging.deleteRecursively()
    }
}
