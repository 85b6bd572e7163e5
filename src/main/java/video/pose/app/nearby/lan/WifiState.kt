package video.pose.app.nearby.lan

import kotlin.ranges.coerceIn

/**
 * The device's current Wi-Fi state, as far as same-LAN transfer cares.
 *
 * Either [connected] — this device is an ordinary Wi-Fi client — or [hotspot] — this device runs a hotspot. Either one
 * makes the state [usable] for LAN transfer.
 *
 * The [ipv4] this device holds is compared against a candidate address with [sameNetworkAs].
 */
data class WifiState(
    val connected: Boolean = false,
    val hotspot: Boolean = false,
    val ssid: String? = null,
    val ipv4: String? = null,
    /** CIDR length of [ipv4]'s subnet; [DEFAULT_PREFIX] unless given. */
    val prefixLength: Int = DEFAULT_PREFIX,
) {
    /** True when the device can reach other LAN peers at all (Wi-Fi or hotspot), regardless of a known address. */
    val usable: Boolean get() = connected || hotspot

    /**
     * Whether [host] sits on the same /[prefixLength] subnet as this device's [ipv4]. `null` when that comparison can't
     * be made (a missing or unparseable address on either side).
     */
    fun sameNetworkAs(host: String?): Boolean? {
        // If either address fails to parse, the result is null, meaning unknown rather than a
        // different network.
        val mine = ipv4?.let(::ipv4Bits) ?: return null
        val theirs = host?.let(::ipv4Bits) ?: return null
        // Out-of-range lengths are clamped, so 0 acts as /1 and anything above 32 acts as /32.
        val bits = prefixLength.coerceIn(1, 32)
        // The mask keeps the top bits. For /24, -(1 shl 8) gives 0xFFFFFF00, so addresses
        // differing only in the last octet match.
        val mask = if (bits >= 32) 0xFFFFFFFF.toInt() else -(1 shl (32 - bits))
        return (mine and mask) == (theirs and mask)
    }

    /** A short human-readable description. */
    fun describe(): String = when {
        !usable -> "off"
        else -> buildString {
            // The SSID is shown when known; otherwise the mode is named.
            append(ssid ?: if (hotspot) "hotspot" else "wi-fi")
            ipv4?.let { append(" · ").append(it).append('/').append(prefixLength) }
        }
    }

    companion object {

        /** A /24, used when no prefix length is given. */
        const val DEFAULT_PREFIX = 24
    }
}
