/*
 * Maps an owner and a voiceover key to files under `root`. `stem` hashes both into path segments,
 * and each file kind appends its own suffix to that stem.
 */
package video.pose.app.album

import java.io.File
import java.security.MessageDigest
import video.pose.core.util.toHex

class VoiceoverFiles(val root: File) {
    /** Owner and key are hashed, so no raw ids end up in file paths. */
    fun stem(owner: String, key: VoiceoverKey): String =
        "voiceovers/${sha(owner)}/${
            sha(listOf(key.riderId, key.sessionId, key.runId, key.id).joinToString("\u0000"))
        }"

    fun ownerDir(owner: String) = File(root, "voiceovers/${sha(owner)}")
    fun audio(stem: String) = File(root, "$stem.aac")
    fun events(stem: String) = File(root, "$stem.events")
    fun face(stem: String) = File(root, "$stem.face.mp4")
    fun facePart(stem: String) = File(root, "$stem.face.mp4.part")
    fun part(stem: String) = File(root, "$stem.aac.part")

    companion object {
        // Hashes the string's UTF-8 bytes with SHA-256 and hex-encodes the 32-byte digest.
        fun sha(text: String): String = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray())
            .toHex()
    }
}
