package video.pose.core.media

/**
 * The read-only index queries the camera path needs.
 */
interface CameraMediaFacts {
  /** The newest committed part seq at or below [before], or null when there is none. */
  suspend fun lastPart(streamId: String, trackId: Int, before: Long = Long.MAX_VALUE): Long?

  /**
   * Returns the indexed stream for [streamId], or null when the index holds no stream under that
   * id.
   */
  suspend fun stream(streamId: String): IndexedStream?

  /** The committed parts covering [fromSeq]..[throughSeq]. */
  suspend fun parts(streamId: String, trackId: Int, fromSeq: Long, throughSeq: Long): List<SealedAsset>

  /** Up to [limit] committed parts reaching from [fromUs]. */
  suspend fun partsReaching(streamId: String, trackId: Int, fromUs: Long, limit: Int): List<SealedAsset>
}
