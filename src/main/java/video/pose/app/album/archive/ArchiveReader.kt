/*
 * Resolves archived media references into playback snapshots whose files have been checked on
 * disk, and passes archive listings through to the backup reader. resolvePlayback looks up a clip
 * by entry id and falls back to a demo. It then hands the declared files to filesOf, which parses
 * each mediaRef with archiveAssetRefOf, finds it among the store's entries and asks fileState
 * about the file the reader names. The first file that fails decides the whole result, so a
 * snapshot is ready only when every declared file checks out. Store queries and file checks run on
 * the io dispatcher, and assetFile applies the same checks to a single asset.
 */
package video.pose.app.album.archive

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.backup.BackupArchiveReader
import video.pose.app.backup.BackupArchiveStore
import video.pose.app.backup.CueContent
import video.pose.app.backup.DemoOfflineContent
import video.pose.app.backup.MediaFileContent
import video.pose.app.backup.PendingArchive
import video.pose.app.backup.ReviewClipContent
import video.pose.app.backup.TalkKeyContent
import video.pose.app.backup.TalkMessageContent
import video.pose.app.backup.TranscriptContent
import video.pose.app.backup.VoiceoverContent

/** Builds an [ArchiveAssetRef] from a "namespace:entryId" ref, or null if it doesn't match. */
internal fun archiveAssetRefOf(mediaRef: String?, expectedNamespace: String): ArchiveAssetRef? {
    // For example, "ns1:clip_01" with expectedNamespace "ns1" yields ArchiveAssetRef("ns1",
    // "clip_01"), and a null ref yields null.
    val text = mediaRef ?: return null
    val separator = text.indexOf(':')
    // A separator of -1 means there is no colon and 0 means an empty namespace; a colon in last
    // place leaves an empty entry id.
    if (separator <= 0 || separator == text.lastIndex) return null
    val namespace = text.substring(0, separator)
    if (namespace != expectedNamespace) return null
    val entryId = text.substring(separator + 1)
    // Only the first colon splits, so "a:b:c" leaves "b:c", which ENTRY_ID rejects because it has
    // no colon.
    if (!ArchiveReader.ENTRY_ID.matches(entryId)) return null
    return ArchiveAssetRef(expectedNamespace, entryId)
}

/**
 * The reader behind [ArchiveContentPort]: it turns the recorded `media.*`
 * references into size-verified local files and adjoins the recorded
 * processing data.
 *
 * Availability is decided against the file that is actually on disk now (an
 * entry whose file is gone reads as missing), never against the index column
 * alone.
 */
internal class ArchiveReader(
    private val store: BackupArchiveStore,
    private val reader: BackupArchiveReader,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ArchiveContentPort {

    /**
     * Each stored archive maps field for field, and its archiveId becomes the namespace.
     */
    override suspend fun namespaces(): List<ArchiveNamespace> = withContext(io) {
        store.archives().map {
            ArchiveNamespace(
                namespace = it.archiveId,
                capturedAtMs = it.capturedAtMs,
                importedAtMs = it.importedAtMs,
                entries = it.entries,
                files = it.files,
                mediaIncluded = it.mediaIncluded,
                totalBytes = it.totalBytes,
            )
        }
    }

    /**
     * This and the listing overrides below forward unchanged to the backup reader; talkKeys calls
     * reader.keys.
     */
    override suspend fun clips(namespace: String): List<ReviewClipContent> = reader.clips(namespace)

    override suspend fun talk(namespace: String): List<TalkMessageContent> =
        reader.talk(namespace)

    override suspend fun talkKeys(namespace: String): List<TalkKeyContent> =
        reader.keys(namespace)

    override suspend fun demos(namespace: String): List<DemoOfflineContent> =
        reader.demos(namespace)

    override suspend fun cues(namespace: String): List<CueContent> =
        reader.cues(namespace)

    override suspend fun voiceovers(namespace: String): List<VoiceoverContent> =
        reader.voiceovers(namespace)

    override suspend fun transcripts(namespace: String): List<TranscriptContent> =
        reader.transcripts(namespace)

    override suspend fun pending(namespace: String): PendingArchive =
        reader.pending(namespace)

    override suspend fun resolvePlayback(ref: ArchiveMediaRef): ArchivePlaybackResult {
        // A reference either opens an imported clip or, failing that, an
        // imported demo.
        val clip = reader.clips(ref.namespace).firstOrNull { it.entryId == ref.entryId }
        // Clips are searched first, so an entry id found both as a clip and as a demo opens as the
        // clip.
        if (clip == null) {
            val demo = reader.demos(ref.namespace).firstOrNull { it.entryId == ref.entryId }
                ?: return ArchivePlaybackResult.Missing
            // A demo carries its own container files (ordinal order) and no
            // angle layer; one that names an angle is corrupt.
            if (ref.angleEntryId != null) return ArchivePlaybackResult.Corrupt
            // A demo playback never carries a frame, trim, marks or voiceovers.
            return when (val files = filesOf(ref, demo.files.map { it.ordinal to it })) {
                is Files.Ok -> ArchivePlaybackResult.Ready(
                    ArchivePlayback(ref, files.files, frame = null, trim = null, marks = emptyList(), voiceovers = emptyList()),
                )
                Files.Missing -> ArchivePlaybackResult.Missing
                Files.Corrupt -> ArchivePlaybackResult.Corrupt
            }
        }
        // A clip reference must name one of the clip's angles.
        val angleId = ref.angleEntryId ?: return ArchivePlaybackResult.Corrupt
        // A missing angle id reads as corrupt, while an id that matches no angle reads as missing.
        val angle = clip.angles.firstOrNull { it.entryId == angleId }
            ?: return ArchivePlaybackResult.Missing

        // Files are resolved before voiceovers are read, so a missing or corrupt file returns
        // without that lookup.
        val files = when (val resolved = filesOf(ref, angle.files.map { it.ordinal to it })) {
            is Files.Ok -> resolved.files
            Files.Missing -> return ArchivePlaybackResult.Missing
            Files.Corrupt -> return ArchivePlaybackResult.Corrupt
        }
        // Voiceovers are taken from the whole namespace and kept when both sessionId and runId
        // match the clip.
        val voiceovers = reader.voiceovers(ref.namespace).filter {
            it.sessionId == clip.sessionId && it.runId == clip.runId
        }
        return ArchivePlaybackResult.Ready(
            ArchivePlayback(
                ref = ref,
                files = files,
                frame = angle.frame,
                trim = clip.runTrim,
                marks = clip.marks.filterNot { it.deleted },
                voiceovers = voiceovers,
            ),
        )
    }

    /**
     * All-or-nothing: an empty declaration reads as missing, and the first file that fails returns
     * its state. Output follows ascending ordinal, so declared ordinals 2, 0, 1 come back as 0, 1,
     * 2.
     */
    private suspend fun filesOf(
        ref: ArchiveMediaRef,
        declared: List<Pair<Int, MediaFileContent>>,
    ): Files {
        if (declared.isEmpty()) return Files.Missing
        // The store entries are read once per call and keyed by entryId; with duplicate ids, the
        // later entry wins.
        val entries = withContext(io) {
            store.entries(ref.namespace).associateBy { it.entryId }
        }
        val resolved = buildList {
            for ((ordinal, file) in declared.sortedBy { it.first }) {
                // No reference at all reads as missing; one that does not
                // resolve inside the asking namespace as corrupt.
                val asset = archiveAssetRefOf(file.mediaRef, ref.namespace)
                    ?: return if (file.mediaRef == null) Files.Missing else Files.Corrupt
                val entry = entries[asset.mediaEntryId] ?: return Files.Missing
                // The checks run in order: the entry must be media, must not be excluded, needs a
                // path, and that path must map to a file.
                if (!entry.media) return Files.Corrupt
                // Only "excluded" reads as missing here; any other availability value goes on to
                // the disk check.
                if (entry.availability == "excluded") return Files.Missing
                val path = entry.path ?: return Files.Corrupt
                val target = reader.mediaFile(ref.namespace, path) ?: return Files.Corrupt
                // The recorded byte count from the store entry is checked against the file on
                // disk.
                when (fileState(target, entry.bytes)) {
                    FileState.ABSENT -> return Files.Missing
                    FileState.CORRUPT -> return Files.Corrupt
                    FileState.OK -> add(
                        ArchivePlaybackFile(
                            asset = asset,
                            ordinal = ordinal,
                            durationMs = file.durationMs,
                            source = file.clipPlaybackSource(),
                            mime = file.mime,
                        ),
                    )
                }
            }
        }
        return Files.Ok(resolved)
    }

    private suspend fun fileState(
        file: java.io.File,
        expectedBytes: Long,
    ): FileState = withContext(io) {
        // A symlink or directory counts as corrupt even though it exists. With expectedBytes 1000,
        // a 999-byte file is corrupt; with 0, any length passes.
        when {
            !file.exists() -> FileState.ABSENT
            java.nio.file.Files.isSymbolicLink(file.toPath()) || !file.isFile -> FileState.CORRUPT
            // A known byte count must match; an unknown one (0 or less) is
            // not checked.
            expectedBytes > 0L && file.length() != expectedBytes -> FileState.CORRUPT
            else -> FileState.OK
        }
    }

    /**
     * An invalid declared source becomes null, but its file still counts as resolved. A timescale
     * of 90000 passes; 0 or 2,000,000 does not.
     */
    private fun MediaFileContent.clipPlaybackSource(): ClipPlaybackSource? {
        val declared = source ?: return null
        if (declared.timescale !in 1..1_000_000L) return null
        if (declared.startTicks < 0 || declared.durationUs <= 0) return null
        return ClipPlaybackSource(
            streamId = declared.streamId,
            startTicks = declared.startTicks,
            timescale = declared.timescale,
            durationUs = declared.durationUs,
        )
    }

    /**
     * Every failure collapses to null here, so missing and corrupt cannot be told apart.
     * Availability must be exactly "included", which is stricter than the "excluded" test in
     * filesOf.
     */
    override suspend fun assetFile(ref: ArchiveAssetRef): java.io.File? {
        val entry = withContext(io) {
            store.entries(ref.namespace).firstOrNull { it.entryId == ref.mediaEntryId }
        } ?: return null
        if (!entry.media || entry.availability != "included") return null
        val path = entry.path ?: return null
        val file = reader.mediaFile(ref.namespace, path) ?: return null
        return file.takeIf { fileState(it, entry.bytes) == FileState.OK }
    }

    /**
     * ABSENT maps to missing and CORRUPT to corrupt in the callers.
     */
    private enum class FileState { OK, ABSENT, CORRUPT }

    /**
     * Internal result of filesOf; unlike ArchivePlaybackResult, Ok carries the resolved file list.
     */
    private sealed interface Files {
        data class Ok(val files: List<ArchivePlaybackFile>) : Files
        data object Missing : Files
        data object Corrupt : Files
    }

    /**
     * ENTRY_ID allows 1 to 96 letters, digits, dots, underscores or hyphens, and has no colon.
     */
    companion object {
        /**
         * The identifier shape an archive entry id may take.
         */
        val ENTRY_ID = Regex("^[A-Za-z0-9._-]{1,96}$")
    }
}
