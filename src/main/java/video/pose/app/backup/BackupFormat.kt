package video.pose.app.backup

/** The archive's dataset files and the entry types a manifest may carry. */
object BackupFormat {
    val DATASETS = listOf(
        "data/review.jsonl", "data/cues.jsonl", "data/voiceovers.jsonl", "data/talk.jsonl",
        "data/talk-keys.jsonl", "data/pending.jsonl", "data/demos.jsonl", "data/transcripts.jsonl",
    )

    /** Record types that share data/review.jsonl. */
    val REVIEW_DATASET_TYPES = setOf(
        "review.clip", "review.creation", "review.markEdit", "annotation.draft", "speech.request", "recording.job",
    )

    private val ENTRY_TYPES = REVIEW_DATASET_TYPES + setOf(
        "cue", "voiceover", "talk.message", "talk.key", "pending.text", "pending.voice", "pending.reviewVoiceover",
        "pending.import", "pending.demo", "demo", "transcript",
        "review.angle", "review.mark", "talk.chunk.record", "talk.asset.record",
        "review.clip.file", "voiceover.audio", "talk.chunk", "talk.asset", "pending.voice.audio",
        "pending.reviewVoiceover.audio", "pending.import.source", "pending.import.rendition", "pending.demo.source",
        "pending.demo.rendition", "demo.file", "review.mark.audio",
    )

    fun knownType(type: String): Boolean = type in ENTRY_TYPES
}
