/*
 * A marker interface with no members, returned by OwnOriginalEvidencePort.resolve.
 */
package video.pose.app.album.review

public interface OwnOriginalEvidence
