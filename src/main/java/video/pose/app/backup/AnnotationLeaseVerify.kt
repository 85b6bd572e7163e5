/*
 * Builds the lease from the annotation's stem, byte count and hash first. It then reads the
 * lease's open() stream to its end in 64 KiB chunks while hashing, and returns the lease only when
 * both checks pass; any mismatch throws IOException.
 */
package video.pose.app.backup

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Streams the annotation's original and checks its length and SHA-256 against the annotation.
internal suspend fun verifyAnnotationLease(
  root: File,
  file: File,
  annotation: ReviewMarkAnnotation,
): AnnotationOriginalLease {
  val lease = AnnotationOriginalLease(
    root,
    file,
    annotation.audioStem,
    annotation.audioBytes,
    annotation.audioSha256,
  )
  val digest = MessageDigest.getInstance("SHA-256")
  var total = 0L
  lease.open().use { raw: InputStream ->
    val buf = ByteArray(64 * 1024)
    while (true) {
      // Checks for cancellation before each read, so a cancelled coroutine stops partway through a
      // large file.
      currentCoroutineContext().ensureActive()
      val n = raw.read(buf)
      if (n < 0) break
      total = Math.addExact(total, n.toLong())
      // Stops as soon as the running count exceeds the expected size, so an oversized file is
      // never read to its end.
      if (total > lease.bytes) throw IOException("annotation length")
      digest.update(buf, 0, n)
    }
  }
  // A short file gets through the loop, so the length is checked again here. The hash compares as
  // lowercase two-digit hex, so byte 0x0a becomes "0a".
  if (total != lease.bytes ||
    digest.digest().joinToString("") { "%02x".format(it) } != lease.sha256
  ) {
    throw IOException("annotation descriptor")
  }
  return lease
}
