package video.pose.core.rider

/** Plain-language Aware-states for peers nothing else explains. */
internal const val AWARE_CROSS_PLATFORM = "needs the same Wi-Fi"

/**
 * The link never formed. AWARE_NO_ANSWER covers a link whose peer then stayed silent in the
 * handshake.
 */
internal const val AWARE_NO_LINK = "Wi-Fi Aware link did not come up"

internal const val AWARE_NO_ANSWER = "Wi-Fi Aware peer did not answer the handshake"
