package video.pose.app.calls

/**
 * Encoder settings for a call, chosen by whether the panel is expanded and,
 * when it is, by phone and orientation.
 */
data class CallEncoderSpec(val width: Int, val height: Int, val fps: Int, val bitrateKbps: Int) {
    companion object {
        val EXPANDED = CallEncoderSpec(1440, 1080, 30, 4000)
        val EXPANDED_PHONE = CallEncoderSpec(1440, 1080, 30, 2500)
        val EXPANDED_PHONE_PORTRAIT = CallEncoderSpec(1920, 1440, 30, 5500)
        val FOLDED = CallEncoderSpec(640, 480, 15, 500)

        /**
         * Folded wins regardless of phone or portrait, and portrait only matters on a phone:
         * of(true, false, true) gives EXPANDED.
         */
        fun of(expanded: Boolean, phone: Boolean = false, portrait: Boolean = false) = when {
            !expanded -> FOLDED
            phone && portrait -> EXPANDED_PHONE_PORTRAIT
            phone -> EXPANDED_PHONE
            else -> EXPANDED
        }

        /** Capture size; the bitrate is left at 0 since it does not apply to capture. */
        fun captureOf(phone: Boolean, portrait: Boolean): CallEncoderSpec =
            if (phone && portrait) CallEncoderSpec(1920, 1440, 30, 0)
            else CallEncoderSpec(1440, 1080, 30, 0)
    }
}
