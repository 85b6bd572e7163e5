/*
 * Accepts a capture only if its canonical path lies under the domain root, it is not a symlink,
 * its length matches the recorded byte count, that count is from 20 to 196627, and its hash
 * matches.
 */
package video.pose.app.album.annotation

import java.nio.file.Files

import kotlinx.coroutines.CoroutineScope

/** Returns the root-relative path of a verified audio capture, or null. */
internal class AnnotationRetainedStem(
    private val capture: AnnotationAudioCapture,
    private val domain: AnnotationAttachmentDomain,
) : suspend (CoroutineScope) -> String? {
    override suspend operator fun invoke(scope: CoroutineScope): String? {
        val file = capture.file
        val inside = file.canonicalFile.toPath().startsWith(domain.root.canonicalFile.toPath())
        // Short-circuiting means readBytes runs only after the size checks pass, so at most 196627
        // bytes are read.
        if (!inside || Files.isSymbolicLink(file.toPath()) || file.length() != capture.bytes ||
            capture.bytes !in 20L until 196628L ||
            AnnotationAttachmentDomain.hash(file.readBytes()) != capture.sha256
        ) return null
        // The returned path always uses '/' as its separator, whatever the platform.
        return file.relativeTo(domain.root).invariantSeparatorsPath
    }
}
