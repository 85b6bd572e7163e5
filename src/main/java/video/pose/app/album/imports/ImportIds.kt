package video.pose.app.album.imports

import java.security.SecureRandom
import java.util.Base64

/**
 * Import id format: `"import-"` + 16 random bytes, Base64url without padding = 22 chars,
 * 29 chars in total.
 */
internal object ImportIds {
  /**
   * Anchors require the whole text to match; '-' and '_' are the Base64url extras.
   */
  private val FORMAT = Regex("^import-[A-Za-z0-9_-]{22}$")
  fun valid(text: String): Boolean = text.matches(FORMAT)
  fun mint(): String {
    val raw = ByteArray(16)
    SecureRandom().nextBytes(raw)
    // Unpadded, 16 bytes give 22 characters; padding would append "==" and fail FORMAT.
    return "import-" + Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
  }
}
