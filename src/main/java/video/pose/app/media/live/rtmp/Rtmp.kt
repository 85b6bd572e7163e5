package video.pose.app.media.live.rtmp

/** RTMP wire constants. */
object Rtmp {
    /**
     * This size applies in each direction until a SET_CHUNK_SIZE message changes it.
     */
    const val DEFAULT_CHUNK_SIZE = 128
    /**
     * The chunk-size field is 4 bytes with the top bit zero, so 31 bits are the most it can carry.
     */
    const val MAX_CHUNK_SIZE = 0x7FFF_FFFF

    // Message type ids.
    const val SET_CHUNK_SIZE = 0x01
    const val ABORT = 0x02
    const val ACKNOWLEDGEMENT = 0x03
    const val USER_CONTROL = 0x04
    const val WINDOW_ACK_SIZE = 0x05
    const val SET_PEER_BANDWIDTH = 0x06
    const val AUDIO = 0x08
    const val VIDEO = 0x09
    const val DATA_AMF0 = 0x12
    const val COMMAND_AMF0 = 0x14

    // User-control event types (carried inside a USER_CONTROL message).
    const val USER_CONTROL_PING_REQUEST = 0x06
    const val USER_CONTROL_PING_RESPONSE = 0x07

    // Conventional chunk-stream ids.
    const val CSID_CONTROL = 2
    const val CSID_COMMAND = 3
    const val CSID_STREAM = 4
    /**
     * Ids 0 and 1 mark 2- and 3-byte basic headers, so 2 is the lowest usable id.
     */
    const val CSID_VIDEO = 6

    /** Chunk-header timestamp field escape value meaning "read a 4-byte extended timestamp". */
    const val EXTENDED_TS = 0xFF_FFFF
}
