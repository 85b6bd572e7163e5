/*
 * Describes one numbered part by its ciphertext size in bytes and its SHA-256 string.
 */
package video.pose.app.chat.files

data class FilePart(
    val index: Int,
    val ciphertextBytes: Int,
    val sha256: String,
)
