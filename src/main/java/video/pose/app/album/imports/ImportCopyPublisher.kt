/*
 * Publishes a packed import as an offline album copy. `publish` derives a single-segment
 * projection and playback window from the packed assets. Inside the engine's import callback it
 * defragments the video init and parts, plus audio when a track 2 init exists, into one staged
 * file. The file is synced, renamed onto the copy's segment 0 path and thumbnailed, and the album
 * row is stored through the authority. Writing throws `Paused` whenever `cameraBusy` reports true,
 * and the staged file is deleted on any failure.
 */
package video.pose.app.album.imports

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import video.pose.app.album.AlbumAuthority
import video.pose.app.album.AlbumCopyEngine
import video.pose.app.album.AlbumCopyFiles
import video.pose.app.album.AlbumCopyRow
import video.pose.app.album.AlbumThumbnailer
import video.pose.app.album.AndroidAlbumThumbnailer
import video.pose.app.album.CopyFile
import video.pose.app.album.CopyKey
import video.pose.app.album.CopyProjection
import video.pose.app.album.CopyProjections
import video.pose.app.album.presentation
import video.pose.core.media.AssetKind
import video.pose.core.media.Mp4Defragmenter
import video.pose.core.media.SealedAsset

/**
 * By default the camera is never busy and timestamps come from the system wall clock.
 */
class ImportCopyPublisher(
    private val owner: String,
    private val engine: AlbumCopyEngine,
    private val files: AlbumCopyFiles,
    private val authority: AlbumAuthority,
    private val mediaRoot: File,
    private val thumbnails: AlbumThumbnailer = AndroidAlbumThumbnailer(),
    private val cameraBusy: () -> Boolean = { false },
    private val wallMs: () -> Long = { System.currentTimeMillis() },
) {

    suspend fun publish(sessionId: String, runId: String, packed: ImportPacked): CopyKey {
        // The owner fills both the first and last positions of the key.
        val key = CopyKey(owner, sessionId, runId, owner)
        val projection = CopyProjections.fromParts(
            packed.stream, packed.tracks, packed.assets, packed.durationUs,
        )
        // `single()` throws unless the projection has exactly one segment, and a segment without a
        // presentation window aborts the publish.
        val segment = projection.segments.single()
        val window = segment.presentation() ?: error("import_projection")
        val parts = packed.assets.filter { it.kind == AssetKind.PART }
        // A track 1 init is required and must be unique. A track 2 init is optional and decides
        // whether audio is written at all.
        val videoInit = packed.assets.single { it.kind == AssetKind.INIT && it.trackId == 1 }
        val audioInit = packed.assets.firstOrNull { it.kind == AssetKind.INIT && it.trackId == 2 }
        var total = 0L
        // The total counts part sizes only, not init assets: parts of 4,000,000 and 1,000,000
        // bytes give 5,000,000.
        for (part in parts) total += part.sizeBytes
        return engine.importCopy(key, total) { writer ->
            if (cameraBusy()) throw Paused()
            val destination = files.segment(key, 0)
            val directory = checkNotNull(destination.parentFile)
            // The directory is created only when missing, and a failed mkdirs aborts before any
            // bytes are written.
            if (!directory.isDirectory && !directory.mkdirs()) error("import_copy_directory")
            // Staging beside the destination keeps the later rename inside one directory.
            val staged = File(directory, destination.name + ".tmp")
            val result = try {
                FileOutputStream(staged).use { file ->
                    val output = BufferedOutputStream(file, 65536)
                    val rewritten = Mp4Defragmenter.write(
                        Mp4Defragmenter.Input(
                            publishRead(videoInit),
                            publishTrackParts(parts, 1),
                            audioInit?.let { publishRead(it) },
                            if (audioInit == null) emptyList() else publishTrackParts(parts, 2),
                            window.first,
                            window.second,
                        ),
                    ) { bytes, offset, length ->
                        if (cameraBusy()) throw Paused()
                        // Each chunk first re-checks the camera and the writer, so a pause or
                        // writer failure stops output mid-file and reaches the cleanup below.
                        writer.check()
                        output.write(bytes, offset, length)
                    }
                    output.flush()
                    // Sync to disk before the staged file is renamed into place.
                    file.fd.sync()
                    rewritten
                }
            } catch (error: Throwable) {
                // Any throwable, `Paused` included, removes the partial staged file and is then
                // rethrown unchanged.
                staged.delete()
                throw error
            }
            // A failed rename leaves no destination file, so the staged copy is removed before
            // failing.
            if (!staged.renameTo(destination)) {
                staged.delete()
                error("import_copy_commit")
            }
            // Thumbnail from the first frame; a failure only leaves the copy without a picture.
            val picture = File(destination.parentFile, "picture.jpg.tmp")
            // Through `&&` the rename runs only when `make` returns true, and `pictured` records
            // whether both steps succeeded.
            val pictured = thumbnails.make(destination, 0L, picture) &&
                picture.renameTo(files.thumbnail(key))
            // Integer division truncates, so 2,500,900 µs becomes 2,500 ms.
            val durationMs = result.durationUs / 1000
            // The row takes its part counts from the projection and its total size from the files
            // on disk. It lists the single rewritten file, starting at 0 and spanning the whole
            // duration. `wallMs` is called twice, so the two timestamps are read separately.
            val row = AlbumCopyRow(
                owner,
                sessionId,
                runId,
                owner,
                "OFFLINE",
                null,
                true,
                "self",
                wallMs(),
                wallMs(),
                projection.parts,
                projection.parts,
                files.size(key),
                durationMs,
                false,
                pictured,
                CopyFile.encode(
                    listOf(CopyFile(destination.name, 0, durationMs, destination.length())),
                ),
                CopyProjection.encode(projection),
                null,
                0L,
                0,
            )
            // A refused store throws, and otherwise the key becomes the result returned by
            // `importCopy`.
            check(authority.store(row)) { "import_copy_refused" }
            key
        }
    }

    // Reads the whole asset, resolved under the media root, into memory.
    private fun publishRead(asset: SealedAsset): ByteArray =
        File(mediaRoot, asset.relativePath).readBytes()

    // Parts are filtered to one track and ordered by part sequence. Each read is wrapped in a
    // lambda, so no file is loaded until the defragmenter calls it.
    private fun publishTrackParts(parts: List<SealedAsset>, trackId: Int): List<() -> ByteArray> =
        parts.filter { it.trackId == trackId }
            .sortedBy { it.partSequence }
            .map { part -> { publishRead(part) } }

    /** Thrown when the camera becomes busy while an import copy is being written. */
    class Paused : Exception()
}
