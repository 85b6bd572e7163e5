/*
 * Read-only contract over archived content. namespaces returns summary records, and the other
 * methods look up content for one namespace or for a reference that already names one. Each method
 * suspends, and the shown code adds no caching or ordering rule between calls.
 */
package video.pose.app.album.archive

import java.io.File

import video.pose.app.backup.CueContent
import video.pose.app.backup.DemoOfflineContent
import video.pose.app.backup.PendingArchive
import video.pose.app.backup.ReviewClipContent
import video.pose.app.backup.TalkKeyContent
import video.pose.app.backup.TalkMessageContent
import video.pose.app.backup.TranscriptContent
import video.pose.app.backup.VoiceoverContent

/** Read access to archived content. */
interface ArchiveContentPort {
    suspend fun namespaces(): List<ArchiveNamespace>

    suspend fun pending(namespace: String): PendingArchive

    /**
     * The nullable return lets a reference come back with no file.
     */
    suspend fun assetFile(ref: ArchiveAssetRef): File?

    suspend fun resolvePlayback(ref: ArchiveMediaRef): ArchivePlaybackResult

    suspend fun clips(namespace: String): List<ReviewClipContent>

    suspend fun cues(namespace: String): List<CueContent>

    suspend fun transcripts(namespace: String): List<TranscriptContent>

    suspend fun voiceovers(namespace: String): List<VoiceoverContent>

    suspend fun talk(namespace: String): List<TalkMessageContent>

    suspend fun talkKeys(namespace: String): List<TalkKeyContent>

    suspend fun demos(namespace: String): List<DemoOfflineContent>
}
