/*
 * Sorts chunk rows by idx from low to high, and ties compare as equal.
 */
package video.pose.app.backup

import video.pose.app.chat.ChatVoiceChunkRow

private class TalkVoiceIdxComparator : Comparator<ChatVoiceChunkRow> {
  override fun compare(a: ChatVoiceChunkRow, b: ChatVoiceChunkRow): Int = a.idx.compareTo(b.idx)
}
