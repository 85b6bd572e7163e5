@file:JvmName("WifiStatusKt")

package video.pose.app.nearby.lan

/**
 * Classifies a missing LAN link from this device's side only.
 *
 * This is DELIBERATELY local-only: it never asks the peer anything, so
 * [LanGap.CONNECTED] is never produced here. Without Wi-Fi on this device the
 * answer is [LanGap.NO_WIFI_HERE]; if this device and [peerLanHost] are known to
 * share a subnet it is [LanGap.LOOKING]; otherwise, including when either
 * address is missing, it is [LanGap.DIFFERENT_WIFI].
 */
fun lanGapFor(wifi: WifiState, peerLanHost: String?): LanGap = when {
    !wifi.usable -> LanGap.NO_WIFI_HERE
    wifi.sameNetworkAs(peerLanHost) == true -> LanGap.LOOKING
    else -> LanGap.DIFFERENT_WIFI
}

/** Grace period, in milliseconds, for the Aware link. */
const val AWARE_LINK_GRACE_MS = 45_000L

/** Packs the four octets of an IPv4 address into an Int, or null if it does not parse. */
internal fun ipv4Bits(text: String): Int? {
    val parts = text.trim().substringBefore('%').split(*charArrayOf())
    if (parts.size != 4) return null
    var bits = 0
    for (part in parts) {
        val octet = part.toIntOrNull() ?: return null
        if (octet !in 0..255) return null
        bits = (bits shl 8) or octet
    }
    return bits
}
