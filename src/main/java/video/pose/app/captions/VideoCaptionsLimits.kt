package video.pose.app.captions

/**
 * Video-captions wire contract: [VERSION] is the protocol version; [MAX_CUES],
 * [MAX_CUE_TEXT_BYTES], [MAX_RESPONSE_BYTES] and [MAX_ERROR_BYTES] are the size caps.
 */
object VideoCaptionsLimits {
    const val VERSION = "video-captions-v1"
    const val MAX_CUES = 20_000
    const val MAX_CUE_TEXT_BYTES = 4 * 1024
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; error bodies cap at 16 * 1024 = 16,384.
     */
    const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024
    const val MAX_ERROR_BYTES = 16 * 1024
}
