package video.pose.core.album

/**
 * The manifest's answer: a served summary, a refusal, or no answer at all.
 */
public sealed interface ManifestOutcome {
    public data class Served(val summary: ManifestSummary) : ManifestOutcome
    public data class Refused(val refusal: ManifestRefusal) : ManifestOutcome
    /**
     * No reply at all, unlike a refusal, which states a reason.
     */
    public data object NoAnswer : ManifestOutcome
}
