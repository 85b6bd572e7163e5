package video.pose.app.media.stream

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Routes a data spec to the stream source for the `posestream` scheme and to the other
 * source for everything else. `open` picks the delegate, and every later call goes
 * straight to it.
 */
internal class SchemeDataSource(
    private val stream: DataSource,
    private val other: DataSource,
) : DataSource {
    private var current: DataSource? = null

    override fun addTransferListener(transferListener: TransferListener) {
        // Both delegates, regardless of which one open() actually picks: listeners can
        // be added before the first open.
        stream.addTransferListener(transferListener)
        other.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val delegate = if (dataSpec.uri.scheme == "posestream") stream else other
        current = delegate
        return delegate.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        checkNotNull(current).read(buffer, offset, length)

    override fun getUri(): Uri? = current?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        current?.responseHeaders ?: emptyMap()

    override fun close() {
        current?.close()
        current = null
    }
}
