package video.pose.app.album.demos

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import video.pose.app.media.playback.ReplayUrlRefresh
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.core.media.ReplayAsset

/**
 * Opens readers of a demo's assets as verified originals of its publishing camera from [mediaHost], over
 * [connection]; a read that fails records its reason, and a refused [admit] stops the reader.
 */
class OriginalDemoAssetReaders(private val mediaHost: String, private val connection: (URL) -> HttpURLConnection) : DemoAssetReaderFactory {
    override suspend fun open(demoId: String, owner: String, admit: () -> Boolean): DemoAssetReader? {
        if (!admit()) return null
        val reader = VerifiedOriginalByteReader(owner, mediaHost, { !admit() }, { ReplayUrlRefresh.Later }, connection = connection)
        return object : DemoAssetReader {
            override var lastFailure: String? = null

            override suspend fun read(asset: ReplayAsset): ByteArray? = try {
                reader.read(asset)?.use { bytes -> ByteArray(bytes.size).also { bytes.copyTo(0, it, 0, it.size) } }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastFailure = e.message ?: e::class.java.simpleName
                null
            }

            override fun close() = reader.close()
        }
    }
}
