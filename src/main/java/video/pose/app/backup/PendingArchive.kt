/*
 * Holds pending local content for one archive as five lists, each defaulting to empty so callers
 * pass only the kinds they have.
 */
package video.pose.app.backup

/**
 * All local files pending for inclusion in the archive.
 */
class PendingArchive(
    val texts: List<PendingTextContent> = emptyList(),
    val voices: List<PendingVoiceContent> = emptyList(),
    val reviewVoiceovers: List<PendingReviewVoiceoverContent> = emptyList(),
    val imports: List<PendingImportContent> = emptyList(),
    val demos: List<PendingDemoContent> = emptyList(),
) {
    /**
     * True only when all five lists are empty; one pending item of any kind makes it false.
     */
    val isEmpty get() = texts.isEmpty() && voices.isEmpty() &&
        reviewVoiceovers.isEmpty() && imports.isEmpty() && demos.isEmpty()
}
