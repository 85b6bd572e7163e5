/*
 * Computes the SHA-256 hash of a whole byte array in one call.
 */
package video.pose.app.media

import java.security.MessageDigest

import video.pose.core.media.Sha256

/** SHA-256 via java.security.MessageDigest. */
internal class AndroidSha256 : Sha256 {
    /**
     * Each call gets a new MessageDigest, so concurrent callers share no digest state.
     */
    override fun digest(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
