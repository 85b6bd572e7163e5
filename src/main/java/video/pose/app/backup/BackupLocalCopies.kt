package video.pose.app.backup

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.album.ClipKey
import video.pose.app.album.Playable
import video.pose.app.album.RunTrim
import video.pose.app.album.RunVoiceoverRow
import video.pose.app.album.VoiceoverFiles
import video.pose.app.album.demos.DemoUploadRow
import video.pose.app.album.imports.ImportInventory
import video.pose.app.album.imports.ImportJobRow
import video.pose.app.chat.ChatBlobRow
import video.pose.app.media.OwnedMediaPath

/**
 * Resolves the local copies a backup ships, and only those.
 *
 * Every file returned here is verified by resolving it, walking it for symlinks, and
 * confirming it sits under its root as a regular file before it is handed back.
 *
 * Blocking filesystem work runs on [io].
 */
class BackupLocalCopies(
    private val localPlayable: suspend (ClipKey, String) -> Playable?,
    private val localRunTrim: suspend (ClipKey) -> RunTrim? = { null },
    private val voiceovers: VoiceoverFiles,
    private val chatRoot: File,
    private val importScratchRoot: File,
    /** The namespace every import-asset `relativePath` is jailed under. */
    private val mediaRoot: File,
    private val importJob: (importId: String) -> ImportJobRow? = { null },
    /** The marks' voice notes ("annotation-audio"); null ships none. */
    private val annotationRoot: File? = null,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : BackupCopyResolver {

    override suspend fun playable(clip: ClipKey, cameraId: String): Playable? =
        withContext(io) { localPlayable(clip, cameraId) }

    override suspend fun runTrim(clip: ClipKey): RunTrim? =
        withContext(io) { localRunTrim(clip) }

    // Only stems under "voiceovers/" resolve, to their audio or journal sidecar.
    override suspend fun voiceoverAudio(row: RunVoiceoverRow) =
        withContext(io) { voiceover(row, AUDIO_SUFFIX) }

    override suspend fun voiceoverJournal(row: RunVoiceoverRow) =
        withContext(io) { voiceover(row, EVENTS_SUFFIX) }

    private fun voiceover(row: RunVoiceoverRow, suffix: String): File? {
        val stem = row.audioStem
        if (stem.isBlank() || !stem.startsWith(VOICEOVER_PREFIX)) return null
        // For example, the stem "voiceovers/r1" resolves to "voiceovers/r1.aac" or
        // "voiceovers/r1.events".
        return voiceovers.root.mediaFile(stem + suffix)
    }

    // Only relative paths under "chat/" with no empty, "." or ".." segments are
    // exportable, and the result is jailed to chatRoot.
    override fun chatBlobFile(row: ChatBlobRow): File? {
        val stem = row.path
        // Absolute paths and backslash separators are refused before any segment checks.
        if (stem.isBlank() || stem.startsWith("/") || stem.contains('\\')) return null
        if (!stem.startsWith("chat/")) return null
        val segments = stem.split('/')
        // A trailing or doubled slash yields an empty segment, so "chat/" and "chat//a" are
        // refused.
        if (segments.any { it.isEmpty() || it == "." || it == ".." }) return null
        return chatRoot.owned(File(chatRoot, stem))
    }

    override fun importSourceFile(row: ImportJobRow): File? =
        importScratchRoot.owned(File(File(importScratchRoot, row.id), "source"))

    // Without an inventory the single "out.mp4" rendition is used. Otherwise every
    // track's init segment followed by its parts in sequence order, or nothing at all
    // if any of them is missing.
    override fun importRenditionFiles(row: ImportJobRow): List<File> {
        val inventoryEncoded = row.inventoryJson
        val inventory = if (inventoryEncoded != null) {
            ImportInventory.decode(inventoryEncoded)
        } else {
            null
        }
        if (inventory == null) {
            val single = File(File(importScratchRoot, row.id), "out.mp4")
            return listOfNotNull(importScratchRoot.owned(single))
        }
        val ordered = buildList {
            for (track in inventory.tracks) {
                add(track.init)
                // Each track's init comes first and its parts follow in ascending partSequence,
                // whatever order the inventory lists them in.
                addAll(track.parts.sortedBy { it.partSequence })
            }
        }
        val resolved = ArrayList<File>(ordered.size)
        for (asset in ordered) {
            // One unresolvable asset empties the whole result, so a partial rendition is never
            // shipped.
            resolved += mediaRoot.mediaFile(asset.relativePath) ?: return emptyList()
        }
        return resolved
    }

    override fun annotationOriginalRoot(): File? = annotationRoot

    // A voice note's stem is its file's path under the notes' root (its draft's folder, then its .ann).
    override fun annotationOriginalFile(stem: String): File? = annotationRoot?.mediaFile(stem)

    // A demo resolves through its import job.
    override fun demoSourceFile(row: DemoUploadRow): File? =
        importJob(row.importId)?.let(::importSourceFile)

    override fun demoRenditionFiles(row: DemoUploadRow): List<File> =
        importJob(row.importId)?.let(::importRenditionFiles) ?: emptyList()

    /** A relative path is trusted only once it resolves inside its root to a regular file that is not a link. */
    private fun File.mediaFile(relative: String): File? = try {
        val candidate = OwnedMediaPath.resolve(this, relative)
        // NOFOLLOW_LINKS makes a symlinked final component fail the regular-file test.
        candidate.takeIf { Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS) }
    } catch (e: Exception) {
        null
    }

    /**
     * An absolute path is trusted only once the canonical file sits strictly under the
     * canonical namespace and no component beneath the root is itself a symlink.
     */
    private fun File.owned(candidate: File): File? {
        // If the root cannot be canonicalized, nothing under it resolves.
        val base = try {
            canonicalFile
        } catch (e: Exception) {
            return null
        }
        var walked: File? = candidate
        // The candidate and each parent whose path is longer than the canonical root's are checked
        // for symlinks before canonicalizing, because canonicalFile resolves links and would hide
        // them.
        while (walked != null && walked.path.length > base.path.length) {
            if (Files.isSymbolicLink(walked.toPath())) return null
            walked = walked.parentFile
        }
        val resolved = try {
            candidate.canonicalFile
        } catch (e: Exception) {
            return null
        }
        // Appending the separator rejects the root itself and siblings sharing its prefix, so
        // "/data/chat2/x" does not pass for root "/data/chat".
        if (!resolved.path.startsWith(base.path + File.separator)) return null
        // The canonical target must also be a regular file, so directories and special files are
        // refused.
        if (!Files.isRegularFile(resolved.toPath(), LinkOption.NOFOLLOW_LINKS)) return null
        return resolved
    }

    private companion object {
        /** Voiceover sidecar suffixes and the stem prefix they live under. */
        const val AUDIO_SUFFIX = ".aac"
        const val EVENTS_SUFFIX = ".events"
        const val VOICEOVER_PREFIX = "voiceovers/"
    }
}
