/*
 * Media3 data source that fetches a whole asset or manifest as a byte array from PoseStreams.bytes
 * and then serves it in slices. open fixes a window of position and remaining bytes, read copies
 * from that window and advances it, and close drops the array.
 */
package video.pose.app.media.stream

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec

import java.io.IOException

/**
 * Serves the manifests and sample bytes minted by [PoseStreams] to Media3.
 */
class PoseStreamDataSource : BaseDataSource(/* isNetwork= */ false) {

    private var uri: Uri? = null
    private var data: ByteArray? = null
    private var position = 0
    private var remaining = 0

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val bytes = PoseStreams.bytes(dataSpec.uri) ?: throw IOException("stream asset unavailable")
        // A position equal to the size is allowed and opens an empty window; only a position
        // beyond the end fails.
        if (dataSpec.position > bytes.size) throw IOException("position past the asset")
        uri = dataSpec.uri
        data = bytes
        position = dataSpec.position.toInt()
        // An unset length reads to the end: a 100-byte asset opened at 40 gives 60.
        remaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
            bytes.size - position
        } else {
            // A requested length is clipped to the bytes left, so asking 500 of those 60 still
            // gives 60.
            minOf(dataSpec.length, (bytes.size - position).toLong()).toInt()
        }
        transferStarted(dataSpec)
        return remaining.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0) return C.RESULT_END_OF_INPUT
        val n = minOf(length, remaining)
        checkNotNull(data).copyInto(buffer, offset, position, position + n)
        position += n
        remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        // transferEnded pairs only with an open that got as far as storing data; an open that
        // threw earlier reports no end.
        if (data != null) {
            data = null
            transferEnded()
        }
        uri = null
    }
}
