package video.pose.app.backup

/** One captured, namespaced state of the live content, with leases on its media bytes. */
data class BackupSnapshot(
    val capturedAtMs: Long,
    val mediaIncluded: Boolean,
    val clips: List<ReviewClipContent>,
    val cues: List<CueContent>,
    val voiceovers: List<VoiceoverContent>,
    val talk: List<TalkMessageContent>,
    val keys: List<TalkKeyContent>,
    val pendingTexts: List<PendingTextContent>,
    val pendingVoices: List<PendingVoiceContent>,
    val pendingReviewVoiceovers: List<PendingReviewVoiceoverContent>,
    val pendingImports: List<PendingImportContent>,
    val pendingDemos: List<PendingDemoContent>,
    val demos: List<DemoOfflineContent>,
    val transcripts: List<TranscriptContent>,
    val leases: Map<String, BackupContentLease>,
    val creationSidecars: List<ReviewCreationContent>,
    val markEdits: List<ReviewMarkEditContent>,
    val annotationDrafts: List<AnnotationDraftContent>,
    val speechRequests: List<SpeechRequestContent>,
    val recordingJobs: List<RecordingJobContent>,
    val speechRequestScope: BackupSpeechRequestScope,
    val capturedNamespace: String?,
)
