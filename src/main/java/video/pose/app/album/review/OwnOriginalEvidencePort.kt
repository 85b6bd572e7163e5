/*
 * Resolves evidence for a principal and video key, or null when there is none. UNAVAILABLE answers
 * null for every input.
 */
package video.pose.app.album.review

public interface OwnOriginalEvidencePort {
    public suspend fun resolve(principal: ReviewPrincipal, key: ReviewVideoKey): OwnOriginalEvidence?

    public companion object {
        public val UNAVAILABLE: OwnOriginalEvidencePort = object : OwnOriginalEvidencePort {
            override suspend fun resolve(principal: ReviewPrincipal, key: ReviewVideoKey): OwnOriginalEvidence? = null
        }
    }
}
