package video.pose.app.media.playback

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import kotlinx.coroutines.runBlocking
import video.pose.core.media.IndexedPlaybackProjection
import video.pose.core.media.ReplayAsset

/**
 * Feeds Media3 ONE projection asset's original bytes through the verified reader.
 *
 * The whole file is read in a SINGLE request at open — every requested range is
 * then a copy out of those bytes. The URI is the asset's id and hash; anything
 * else fails closed.
 *
 * Synchronous: [open] blocks until the reader answers.
 */
class IndexedOriginalDataSource private constructor(
  private val reader: VerifiedOriginalByteReader,
  private val projection: () -> IndexedPlaybackProjection?,
  private val manifest: () -> ByteArray?,
  private val pin: (String, Boolean) -> Unit,
  private val drained: (String) -> Unit,
) : BaseDataSource(/* isNetwork = */ false) {

  private var currentUri: Uri? = null
  private var assetId: String? = null
  private var value: VerifiedOriginalBytes? = null
  private var manifestBytes: ByteArray? = null
  private var position = 0
  private var remaining = 0

  override fun getUri(): Uri? = currentUri

  @Throws(IOException::class)
  override fun open(dataSpec: DataSpec): Long {
    // One open at a time: opening again without [close] fails here.
    check(currentUri == null)
    require(dataSpec.httpMethod == DataSpec.HTTP_METHOD_GET)
    require(dataSpec.httpBody == null && dataSpec.httpRequestHeaders.isEmpty())
    // Bytes are indexed by Int, so the position must fit one.
    require(dataSpec.position in 0..Int.MAX_VALUE.toLong())
    require(dataSpec.length == C.LENGTH_UNSET.toLong() || dataSpec.length >= 0)
    transferInitializing(dataSpec)
    try {
      // The manifest: neither pinned nor read through the reader.
      if (dataSpec.uri == MANIFEST) {
        manifestBytes = manifest()
        // A null manifest throws here, and the catch closes and rethrows.
        val bytes = manifestBytes!!
        // Range must lie inside the bytes. For example, size 100 and position 40 allow a length up
        // to 60, while 61 fails.
        require(dataSpec.position <= bytes.size &&
          (dataSpec.length == C.LENGTH_UNSET.toLong() ||
            dataSpec.length <= bytes.size - dataSpec.position))
        position = dataSpec.position.toInt()
        remaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
          bytes.size - position
        } else {
          dataSpec.length.toInt()
        }
        currentUri = dataSpec.uri
        transferStarted(dataSpec)
        return remaining.toLong()
      }
      // Membership is checked against the projection at request time: an
      // unknown id fails before any bytes move.
      val snapshot = projection() ?: throw IOException("projection_unavailable")
      val requested = idOf(dataSpec.uri)
      val asset = requested?.let(snapshot::asset)
        ?.takeIf { it.sha256Hex == dataSpec.uri.pathSegments[1] }
        ?: throw IOException(ASSET_NOT_IN_PROJECTION)
      // Pinned and recorded before the read, so a throwing or timed-out read still unpins in
      // [close].
      pin(asset.assetId, true)
      assetId = asset.assetId
      // A null result from the reader is reported as the deadline case.
      val bytes = runBlocking { reader.read(asset) } ?: throw IOException("read_deadline")
      value = bytes
      require(dataSpec.position <= bytes.size &&
        (dataSpec.length == C.LENGTH_UNSET.toLong() ||
        dataSpec.length <= bytes.size - dataSpec.position))
      position = dataSpec.position.toInt()
      remaining = (if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
        bytes.size - position
      } else {
        dataSpec.length.toInt()
      })
      currentUri = dataSpec.uri
      transferStarted(dataSpec)
      return remaining.toLong()
    } catch (failure: Exception) {
      // Releases bytes and the pin, and calls transferEnded only if transferStarted already ran.
      close()
      throw failure
    }
  }

  override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
    check(currentUri != null)
    require(offset >= 0 && length >= 0 && offset <= buffer.size - length)
    if (length == 0) return 0
    if (remaining == 0) return C.RESULT_END_OF_INPUT
    val count = minOf(remaining, length)
    // A null value means the manifest is open.
    value?.copyTo(position, buffer, offset, count)
      ?: manifestBytes!!.copyInto(buffer, offset, position, position + count)
    position += count
    remaining -= count
    bytesTransferred(count)
    // Reports the asset once all requested bytes were read.
    if (remaining == 0) assetId?.let(drained)
    return count
  }

  override fun close() {
    value?.close()
    value = null
    manifestBytes = null
    assetId?.let { pin(it, false) }
    assetId = null
    // currentUri is set just before transferStarted, so transferEnded pairs only with a started
    // transfer.
    if (currentUri != null) {
      currentUri = null
      transferEnded()
    }
  }

  class Factory internal constructor(
    private val reader: VerifiedOriginalByteReader,
    private val projection: () -> IndexedPlaybackProjection?,
    private val manifest: () -> ByteArray?,
    private val pin: (String, Boolean) -> Unit = { _, _ -> },
    private val drained: (String) -> Unit = {},
  ) : DataSource.Factory {
    override fun createDataSource(): DataSource = IndexedOriginalDataSource(
      reader,
      projection,
      manifest,
      pin,
      drained,
    )
  }

  companion object {
    const val ASSET_NOT_IN_PROJECTION = "asset_not_in_projection"
    val MANIFEST: Uri = Uri.parse("pose-original://projection/manifest")

    fun uriFor(asset: ReplayAsset): Uri = Uri.Builder()
      .scheme("pose-original")
      .authority("asset")
      .appendPath(asset.assetId)
      .appendPath(asset.sha256Hex)
      .build()

    /**
     * Only the id segment is used for lookup. The hash segment is counted here and compared in
     * [open].
     */
    private fun idOf(uri: Uri): String? {
      if (uri.scheme != "pose-original" || uri.authority != "asset" ||
        uri.pathSegments.size != 2
      ) return null
      return uri.pathSegments.first()
    }
  }
}
