/*
 * Orders voice chunk rows by ascending idx, and rows with equal idx compare as equal.
 */
package video.pose.app.backup

import video.pose.app.chat.ChatVoiceChunkRow

private class PendingVoiceIdxComparator : Comparator<ChatVoiceChunkRow> {
  override fun compare(a: ChatVoiceChunkRow, b: ChatVoiceChunkRow): Int = a.idx.compareTo(b.idx)
}
