package video.pose.app.album

/** A run's voiceover for display: who recorded it, from which camera, its
 *  state and flags, and the derived chip and playability. */
data class RunVoiceover(
    val key: VoiceoverKey,
    val creator: String,
    val cameraId: String,
    val state: RunVoiceoverState,
    val durationMs: Long,
    val interrupted: VoiceoverInterruption?,
    val failed: Boolean,
    val pending: Boolean,
    val local: Boolean,
    val createdAtMs: Long,
    val face: VoiceoverFace? = null,
    val caption: String = "",
    val presentationKind: String? = null,
    val sentAtMs: Long? = null,
) {
    enum class Chip {
        PROCESSING,
        SYNCING,
        NOT_SHARED,
        DOWNLOAD,
        COULD_NOT_SAVE,
    }

    /**
     * Null when no chip applies, for example a local, non-failed, non-pending ready voiceover.
     */
    val chip: Chip?
        get() =
            when {
                // The first matching state decides the chip.
                state == RunVoiceoverState.DRAFT && failed -> Chip.COULD_NOT_SAVE
                state == RunVoiceoverState.DRAFT -> Chip.PROCESSING
                state == RunVoiceoverState.READY && failed -> Chip.NOT_SHARED
                // A pending voiceover with a presentation kind but no send time is not shown as
                // syncing; it falls through to the download check.
                pending && (presentationKind == null || sentAtMs != null) -> Chip.SYNCING
                !local -> Chip.DOWNLOAD
                else -> null
            }

    /** Every state except a draft is playable. */
    val playable: Boolean get() = state != RunVoiceoverState.DRAFT
}
