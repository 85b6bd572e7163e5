package video.pose.core.crypto

import java.security.MessageDigest

/** Incremental SHA-256: feed blocks with [update], then take [digest] once. */
class Sha256Stream {
    private val md = MessageDigest.getInstance("SHA-256")
    fun update(bytes: ByteArray) = md.update(bytes)
    fun digest(): ByteArray = md.digest()
}
