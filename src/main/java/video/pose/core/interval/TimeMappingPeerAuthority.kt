package video.pose.core.interval

import video.pose.core.util.fromBase64

/** Peer identity/session evidence kept with a mapping. */
data class TimeMappingPeerAuthority(
    val exchangeId: String?,
    val issuerPublicKeyBase64: String,
) {
    /**
     * exchangeId may be null but never blank, and the key must decode to at least one byte.
     */
    init {
        exchangeId?.let { require(it.isNotBlank()) }
        require(issuerPublicKeyBase64.fromBase64().isNotEmpty())
    }
}
