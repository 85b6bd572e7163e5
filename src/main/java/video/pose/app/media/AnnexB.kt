package video.pose.app.media

/**
 * Annex B start-code NAL unit splitter: 3-byte (00 00 01) and
 * 4-byte (00 00 00 01) start codes, payload = each unit WITHOUT its start
 * code. Input without any start code is returned whole; bytes before the
 * first start code are dropped, and empty units are skipped.
 */
internal object AnnexB {
    fun nalUnits(bytes: ByteArray): List<ByteArray> {
        val starts = ArrayList<Pair<Int, Int>>() // (codeIndex, codeLength)
        var i = 0
        // Three bytes must remain for the shortest start code.
        while (i + 2 < bytes.size) {
            if (bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte()) {
                if (bytes[i + 2] == 1.toByte()) {
                    // Jumping past the code keeps its zero bytes from being matched again.
                    starts.add(i to 3); i += 3; continue
                } else if (i + 3 < bytes.size && bytes[i + 2] == 0.toByte() && bytes[i + 3] == 1.toByte()) {
                    starts.add(i to 4); i += 4; continue
                }
            }
            i++
        }
        // Empty input yields no units.
        if (starts.isEmpty()) return if (bytes.isEmpty()) emptyList() else listOf(bytes)
        return starts.mapIndexed { k, (pos, len) ->
            val from = pos + len
            // Each unit ends where the next start code begins. For 00 00 01 AA 00 00 00 01 BB the
            // starts are (0,3) and (4,4), giving [AA] and [BB].
            val to = if (k + 1 < starts.size) starts[k + 1].first else bytes.size
            bytes.copyOfRange(from, to)
        }.filter { it.isNotEmpty() }
    }
}
