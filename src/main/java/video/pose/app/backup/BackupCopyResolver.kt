/*
 * Maps chat, demo, import, clip and voiceover rows to local files or playable media. The
 * row-to-file lookups are plain calls, while the clip, trim and voiceover lookups suspend. A null
 * or empty result means that nothing was resolved for that row.
 */
package video.pose.app.backup

import java.io.File
import video.pose.app.album.ClipKey
import video.pose.app.album.Playable
import video.pose.app.album.RunTrim
import video.pose.app.album.RunVoiceoverRow
import video.pose.app.album.demos.DemoUploadRow
import video.pose.app.album.imports.ImportJobRow
import video.pose.app.chat.ChatBlobRow

interface BackupCopyResolver {
    fun chatBlobFile(row: ChatBlobRow): File?
    fun demoSourceFile(row: DemoUploadRow): File?
    fun demoRenditionFiles(row: DemoUploadRow): List<File>
    fun importSourceFile(row: ImportJobRow): File?
    fun importRenditionFiles(row: ImportJobRow): List<File>
    suspend fun playable(clip: ClipKey, cameraId: String): Playable?
    suspend fun runTrim(clip: ClipKey): RunTrim?
    suspend fun voiceoverAudio(row: RunVoiceoverRow): File?
    suspend fun voiceoverJournal(row: RunVoiceoverRow): File?
    /** Annotation originals are not resolved unless an implementation overrides these. */
    fun annotationOriginalRoot(): File? = null
    fun annotationOriginalFile(stem: String): File? = null
}
