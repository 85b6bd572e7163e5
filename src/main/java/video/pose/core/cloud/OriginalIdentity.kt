package video.pose.core.cloud

import video.pose.core.media.Sha256
import video.pose.core.util.toHex

/**
 * The semantic identity of an original object.
 *
 * The digest is over an explicitly ordered field list, not a serialization.
 */
object OriginalIdentity {

    /** Version line that opens the digested text. */
    const val VERSION: String = "pose-original-v1"

    /**
     * SHA-256 over, in order: the [VERSION] line, the owner, every identity field of
     * [d] with a name-length-value frame, and the content hash.
     *
     * The absent-value marker is unambiguous: a value line cannot contain the four bytes `=-\n`,
     * because a value's own length always follows `=`.
     *
     * `relativePath` is excluded.
     */
    fun digest(owner: String, d: OriginalDescriptor, sha256: Sha256): String {
        // Order and names are part of the identity: reordering, renaming or adding a field changes
        // every digest. Enums go in by name, so renaming a constant does too. relativePath is
        // absent, so a new path keeps the same digest.
        val fields = listOf<Pair<String, Any?>>(
            "owner" to owner,
            "streamId" to d.streamId,
            "executionId" to d.executionId,
            "bootId" to d.bootId,
            "codecMime" to d.codecMime,
            "audioEnabled" to d.audioEnabled,
            "startedElapsedMs" to d.startedElapsedMs,
            "trackId" to d.trackId,
            "trackKind" to d.trackKind.name,
            "codecs" to d.codecs,
            "timescale" to d.timescale,
            "initAssetId" to d.initAssetId,
            "assetId" to d.assetId,
            "kind" to d.kind.name,
            "segmentSequence" to d.segmentSequence,
            "partSequence" to d.partSequence,
            "independent" to d.independent,
            "dependencyStartPart" to d.dependencyStartPart,
            "decodeStartTicks" to d.decodeStartTicks,
            "durationTicks" to d.durationTicks,
            "firstSampleElapsedUs" to d.firstSampleElapsedUs,
            "lastSampleElapsedUs" to d.lastSampleElapsedUs,
            "sizeBytes" to d.sizeBytes,
            "sha256Hex" to d.sha256Hex,
        )

        val body = buildString {
            append(VERSION).append('\n')
            for ((name, value) in fields) {
                // A null has no length, so it cannot collide with any present value, which always
                // has digits after '='.
                if (value == null) {
                    append(name).append("=-\n")
                } else {
                    val rendered = value.toString()
                    append(name)
                        .append('=')
                        .append(rendered.encodeToByteArray().size)
                        .append(':')
                        .append(rendered)
                        .append('\n')
                }
            }
        }

        return sha256.digest(body.encodeToByteArray()).toHex()
    }
}
