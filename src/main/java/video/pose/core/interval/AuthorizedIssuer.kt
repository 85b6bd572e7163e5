/*
 * Wraps an issuer's public key bytes, which may be absent (null).
 */
package video.pose.core.interval

data class AuthorizedIssuer(val publicSpki: ByteArray?)
