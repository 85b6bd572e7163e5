/*
 * Defines the acknowledgement levels as ordered integer constants from 0 to 6, plus a lookup that
 * turns a level back into its constant's name as text.
 */
package video.pose.core.command

/**
 * The acknowledgement hierarchy, from a local intent up to the confirmed media result.
 */
object Ack {
    /** 0. The command intent was accepted locally. */
    const val LOCAL_INTENT = 0
    /** 1. A transport peer accepted delivery. */
    const val TRANSPORT_ACCEPTED = 1
    /** 2. The backend accepted the command or observation. */
    const val BACKEND_ACCEPTED = 2
    /** 3. The target domain accepted or refused the domain request. */
    const val CAMERA_DOMAIN_ACCEPTED = 3
    /** 4. An observation confirms the effect. */
    const val EFFECT_OBSERVED = 4
    /** 5. The media result was finalized. */
    const val MEDIA_FINALIZED = 5
    /** 6. Receipt of the media result was confirmed. */
    const val MEDIA_RECEIPT = 6

    /**
     * Any value outside 0..6, such as -1 or 7, falls through to "UNKNOWN". Because levels are
     * plain Ints, callers can compare them numerically, e.g. EFFECT_OBSERVED (4) >
     * BACKEND_ACCEPTED (2).
     */
    fun name(level: Int): String = when (level) {
        LOCAL_INTENT -> "LOCAL_INTENT"
        TRANSPORT_ACCEPTED -> "TRANSPORT_ACCEPTED"
        BACKEND_ACCEPTED -> "BACKEND_ACCEPTED"
        CAMERA_DOMAIN_ACCEPTED -> "CAMERA_DOMAIN_ACCEPTED"
        EFFECT_OBSERVED -> "EFFECT_OBSERVED"
        MEDIA_FINALIZED -> "MEDIA_FINALIZED"
        MEDIA_RECEIPT -> "MEDIA_RECEIPT"
        else -> "UNKNOWN"
    }
}
