package video.pose.core.protocol

/**
 * BLE 전송용 2-byte fragment framing.
 *
 * 긴 메시지를 ATT MTU 에 맞는 여러 fragment 로 나누고 수신 측이 재조립한다.
 * 한 fragment 의 layout:
 *
 *   byte0: flags   bit0=FIRST (메시지 시작 fragment), bit1=LAST (메시지 끝 fragment)
 *                  단일 fragment 면 FIRST|LAST 둘 다 set.
 *   byte1: msgSeq  같은 메시지의 fragment 끼리 묶기 위한 0..255 순번 (순환).
 *   byte2..: 메시지 조각 (raw bytes)
 */
object BleFraming {
    const val HEADER = 2
    /** fragment 하나의 총 크기 상한. */
    const val MAX_ATT_VALUE = 512
    private const val FLAG_FIRST = 1
    private const val FLAG_LAST = 2

    /**
     * 한 메시지(bytes)를 MTU(negotiated ATT MTU) 에 맞춰 fragment 들로 자른다.
     * fragment 하나의 총 크기는 min(mtu-3, MAX_ATT_VALUE) 이하.
     * @param message 나눌 메시지 bytes
     * @param mtu   현재 negotiated ATT MTU
     * @param msgSeq 0..255 — 하위 8bit 만 사용
     */
    fun fragment(message: ByteArray, mtu: Int, msgSeq: Int): List<ByteArray> {
        // 3 bytes of the negotiated MTU go to the ATT header, so MTU 23 leaves 20 bytes per
        // fragment and 18 bytes of message.
        val maxValue = kotlin.math.min(mtu - 3, MAX_ATT_VALUE)
        // The floor of 1 keeps the loop advancing when the MTU is tiny, even though such fragments
        // then exceed maxValue.
        val payloadPerFragment = (maxValue - HEADER).coerceAtLeast(1)
        if (message.isEmpty()) {
            // empty message 도 단일 fragment 로 표시 (FIRST|LAST, no body)
            return listOf(byteArrayOf(
                (FLAG_FIRST or FLAG_LAST).toByte(),
                (msgSeq and 0xFF).toByte(),
            ))
        }
        val out = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < message.size) {
            val len = kotlin.math.min(payloadPerFragment, message.size - offset)
            var flags = 0
            if (offset == 0) flags = flags or FLAG_FIRST
            if (offset + len >= message.size) flags = flags or FLAG_LAST
            val frag = ByteArray(HEADER + len)
            frag[0] = flags.toByte()
            frag[1] = (msgSeq and 0xFF).toByte()
            System.arraycopy(message, offset, frag, HEADER, len)
            out.add(frag)
            offset += len
        }
        return out
    }

    /**
     * fragment 스트림을 받아 assembled message bytes 를 돌려준다.
     * 한 번에 한 msgSeq 만 추적 (이전 메시지가 LAST 까지 못 도착했는데 새 FIRST 가 오면 폐기).
     * 메시지 크기 상한(호출자가 정함)을 넘으면 메시지를 폐기한다.
     */
    class Reassembler(private val maxMessageBytes: Int = 8192) {
        private var buffer = ByteArray(0)
        private var length = 0
        private var open = false
        private var currentSeq = -1

        /**
         * fragment 한 개를 받아 메시지 완성 시 bytes 를, 미완성이면 null 을 돌려준다.
         * 형식이 깨졌거나 크기 초과면 일단 폐기하고 null.
         */
        fun accept(fragment: ByteArray): ByteArray? {
            // A fragment too short to hold a header is ignored without closing the open message.
            if (fragment.size < HEADER) return null
            val flags = fragment[0].toInt() and 0xFF
            val seq = fragment[1].toInt() and 0xFF
            val first = flags and FLAG_FIRST != 0
            val last = flags and FLAG_LAST != 0
            // A FIRST fragment always restarts assembly, whatever state the previous message was
            // in.
            if (first) {
                // 새 메시지 시작 — 이전 미완성 분은 폐기
                buffer = ByteArray(0)
                length = 0
                currentSeq = seq
                open = true
            } else if (!open || seq != currentSeq) {
                // FIRST 없이 시퀀스가 이어져 들어오거나 seq 불일치 → 폐기
                open = false
                return null
            }
            append(fragment, HEADER, fragment.size - HEADER)
            // The check runs after appending, so the buffer can briefly hold up to one fragment
            // more than maxMessageBytes.
            if (length > maxMessageBytes) {
                open = false
                return null
            }
            if (last) {
                open = false
                // The buffer is usually larger than the data, so only the first length bytes are
                // returned.
                return buffer.copyOf(length)
            }
            return null
        }

        private fun append(source: ByteArray, offset: Int, count: Int) {
            if (count <= 0) return
            if (length + count > buffer.size) {
                // Capacity at least doubles, starting from 32, so repeated appends do not copy on
                // every fragment.
                val newSize = kotlin.math.max(length + count, kotlin.math.max(32, buffer.size * 2))
                val grown = ByteArray(newSize)
                System.arraycopy(buffer, 0, grown, 0, length)
                buffer = grown
            }
            System.arraycopy(source, offset, buffer, length, count)
            length += count
        }
    }
}
