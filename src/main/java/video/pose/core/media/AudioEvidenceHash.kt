/*
 * Reduces an ordered list of optional strings to a lowercase SHA-256 hex digest. Equal lists, with
 * nulls in the same places, always give equal digests.
 */
package video.pose.core.media

internal object AudioEvidenceHash {
    // Each field is framed as a 0 marker for null, or a 1 marker plus a 4-byte length and its strict UTF-8 bytes.
    fun digest(fields: List<String?>): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        fields.forEach { field ->
            if (field == null) digest.update(0)
            else {
                // A field longer than 4096 chars throws IllegalArgumentException before any bytes
                // are hashed.
                require(field.length <= 4096)
                // With REPORT, an unpaired surrogate makes encode throw instead of silently
                // swapping in a replacement byte.
                val bytes = Charsets.UTF_8.newEncoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .encode(java.nio.CharBuffer.wrap(field)).let { ByteArray(it.remaining()).also(it::get) }
                // The length prefix keeps field boundaries apart, so ["ab","c"] and ["a","bc"]
                // hash differently.
                digest.update(1); digest.update(java.nio.ByteBuffer.allocate(4).putInt(bytes.size).array()); digest.update(bytes)
            }
        }
        // Masking with 255 makes byte -1 print as ff, not ffffffff.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
