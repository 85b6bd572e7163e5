/*
 * Pairs each eligible row with its encoded value and edit time, keeping input order.
 */
package video.pose.app.album

// Rows without a value are left out.
internal suspend fun ClipMetadataSync.pushPrepared(
  eligible: List<ClipMetadataSyncRow>,
): List<ClipMetadataSync.Prepared> {
  val result = ArrayList<ClipMetadataSync.Prepared>()

  for (row in eligible) {
    // editedAt is called only for rows that have a value.
    val encoded = valueOf(row) ?: continue

    result.add(ClipMetadataSync.Prepared(row, encoded, editedAt(row)))
  }

  return result
}
