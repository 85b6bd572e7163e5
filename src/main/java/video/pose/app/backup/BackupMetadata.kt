/*
 * Gathers, in one value with read-only properties, the album, chat, speech, import and demo rows
 * and keyed maps that a backup carries, along with a capture timestamp. Most collections are lists
 * of rows; others are maps keyed by ClipKey, by String, or by a ClipKey paired with a String,
 * whose frame values may be null.
 */
package video.pose.app.backup

import video.pose.app.album.CameraRotation
import video.pose.app.album.Clip
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReviewRow
import video.pose.app.album.CueCard
import video.pose.app.album.RunMark
import video.pose.app.album.RunTrim
import video.pose.app.album.RunVoiceover
import video.pose.app.album.RunVoiceoverRow
import video.pose.app.album.demos.DemoUploadRow
import video.pose.app.album.imports.ImportJobRow
import video.pose.app.chat.ChatBlobRow
import video.pose.app.chat.ChatMemberRow
import video.pose.app.chat.ChatMessageRow
import video.pose.app.chat.ChatPendingSendRow
import video.pose.app.chat.ChatVoiceChunkRow
import video.pose.app.speech.SpeechCacheRow

/**
 * Fields with defaults may be left out when constructing, and they then start empty. Every other
 * field must be passed explicitly. As a data class, two instances are equal only when every field
 * matches, so collections are compared by their contents and copy can replace single fields.
 */
internal data class BackupMetadata(
    val capturedAtMs: Long,
    val clips: List<Clip>,
    val runTrims: Map<ClipKey, RunTrim>,
    val frames: Map<Pair<ClipKey, String>, ClipFrame?>,
    val cameraRotations: Map<String, CameraRotation>,
    val marks: Map<ClipKey, List<RunMark>>,
    val reviews: Map<ClipKey, ClipReviewRow> = emptyMap(),
    val cues: List<CueCard>,
    val voiceovers: List<RunVoiceover>,
    val voiceoverRows: List<RunVoiceoverRow>,
    val talkMessages: List<ChatMessageRow>,
    val talkChunks: Map<String, List<ChatVoiceChunkRow>>,
    val talkBlobs: Map<String, ChatBlobRow>,
    val talkMembers: List<ChatMemberRow>,
    val memberContexts: Map<String, List<Pair<String, Long>>> = emptyMap(),
    val transcripts: List<SpeechCacheRow>,
    val pendingSends: List<ChatPendingSendRow>,
    val importJobs: List<ImportJobRow>,
    val demoUploads: List<DemoUploadRow>,
    val demoCopies: List<BackupDemoCopyRow> = emptyList(),
    val markAnnotations: Map<BackupMarkKey, ReviewMarkAnnotation> = emptyMap(),
    val creationSidecars: List<ReviewCreationContent> = emptyList(),
    val markEdits: List<ReviewMarkEditContent> = emptyList(),
    val annotationDrafts: List<AnnotationDraftContent> = emptyList(),
    val speechRequests: List<SpeechRequestContent> = emptyList(),
    val recordingJobs: List<RecordingJobContent> = emptyList(),
    val speechRequestScope: BackupSpeechRequestScope = BackupSpeechRequestScope(),
    /** Import jobs kept separately from [importJobs]. */
    val allImportJobs: List<ImportJobRow> = emptyList(),
)
