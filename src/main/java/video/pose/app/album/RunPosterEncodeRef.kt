/*
 * Delegates file encoding to the poster images and returns the encoded bytes.
 */
package video.pose.app.album

import java.io.File

internal class RunPosterEncodeRef(private val images: RunPosterImages) : (File) -> ByteArray? {
    override fun invoke(file: File): ByteArray? {
        return images.encode(file)
    }
}
