/*
 * Splits a file into fixed-size chunks and seals each one on its own with AES-GCM, so any chunk
 * can be encrypted or decrypted independently. A Key carries the file id, a base64url AES key, a
 * base64url 8-byte nonce and the chunk count; the id and count go into the AAD and the nonce into
 * the IV, so all four must match between encrypt and decrypt. The size helpers tell callers how
 * many bytes each chunk holds, and the stream helpers hash and copy data in 64 KiB steps.
 */
package video.pose.app.chat.files

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Client-side blob crypto. Chunked AES-GCM with a per-chunk counter nonce:
 * the IV is this file's random 8-byte nonce followed by the big-endian chunk
 * counter.
 */
object ChatFileCrypto {
    /** Plaintext bytes per chunk. ciphertext adds a 16-byte GCM tag. */
    const val CHUNK_BYTES = 4 * 1024 * 1024
    const val TAG_BYTES = 16

    private val base64Encoder: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    private val base64Decoder: Base64.Decoder = Base64.getUrlDecoder()
    private val random = SecureRandom()

    data class Key(val id: String, val k: String, val n: String, val chunks: Int)

    /**
     * Eight random bytes as lowercase hex, giving "f_" followed by 16 characters.
     */
    fun newFileId(): String = "f_" + randomBytes(8).joinToString("") { "%02x".format(it) }
    fun newKey(): String = base64Encoder.encodeToString(randomBytes(32))
    fun newNonce(): String = base64Encoder.encodeToString(randomBytes(8))

    private fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /**
     * Ceiling division: 5 MiB (5,242,880 bytes) gives (5,242,880 + 4,194,303) / 4,194,304 = 2
     * chunks, and 0 bytes gives 0 chunks.
     */
    fun chunkCount(bytes: Long): Int = ((bytes + CHUNK_BYTES - 1) / CHUNK_BYTES).toInt()

    fun plainLength(bytes: Long, idx: Int): Int {
        val chunks = chunkCount(bytes)
        // Only the last chunk can be short: for 5 MiB, index 1 holds 5,242,880 − 4,194,304 =
        // 1,048,576 bytes, while an exact 8 MiB file ends with a full chunk.
        return if (idx == chunks - 1) (bytes - CHUNK_BYTES.toLong() * (chunks - 1)).toInt() else CHUNK_BYTES
    }

    fun cipherLength(bytes: Long, idx: Int): Int = plainLength(bytes, idx) + TAG_BYTES

    fun iv(nonceB64: String, idx: Int): ByteArray {
        val nonce = base64Decoder.decode(nonceB64)
        // Throws IllegalArgumentException unless the nonce decodes to exactly 8 bytes, which keeps
        // the IV at 12 bytes.
        require(nonce.size == 8)
        return nonce + byteArrayOf(
            (idx ushr 24).toByte(),
            (idx ushr 16).toByte(),
            (idx ushr 8).toByte(),
            idx.toByte(),
        )
    }

    // Binding each chunk to its id and position makes swapped ciphertext
    // between chunks or files fail authentication.
    fun aad(fileId: String, idx: Int, chunks: Int): ByteArray =
        "pose-file-v1|$fileId|$idx|$chunks".toByteArray(Charsets.UTF_8)

    private fun cipher(mode: Int, ref: Key, idx: Int): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The 128-bit tag length matches TAG_BYTES.
            init(mode, SecretKeySpec(base64Decoder.decode(ref.k), "AES"), GCMParameterSpec(128, iv(ref.n, idx)))
            updateAAD(aad(ref.id, idx, ref.chunks))
        }

    /**
     * The length argument lets a caller seal only the filled prefix of a reused buffer, such as
     * the count that readFully returns.
     */
    fun encrypt(ref: Key, idx: Int, plain: ByteArray, length: Int = plain.size): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, ref, idx).doFinal(plain, 0, length)

    fun decrypt(ref: Key, idx: Int, cipherText: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, ref, idx).doFinal(cipherText)

    fun sha256Hex(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun sha256Hex(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
        return hex(digest.digest())
    }

    /** Reads up to [length] bytes into [target], tolerant of short reads; returns the count read. */
    fun readFully(input: InputStream, target: ByteArray, length: Int): Int {
        var got = 0
        while (got < length) {
            val n = input.read(target, got, length - got)
            if (n < 0) break
            got += n
        }
        return got
    }

    fun copy(from: InputStream, to: OutputStream) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val n = from.read(buffer)
            if (n < 0) break
            to.write(buffer, 0, n)
        }
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
