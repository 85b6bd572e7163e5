package video.pose.core.pairing

/**
 * Recognises exchange ids that belong to account exchanges or channels.
 */
object MintedPairing {
    /** Prefix shared by all channel exchange ids. */
    const val CHANNEL_PREFIX = "chan-"

    /** True iff [exchangeId] starts with [AccountPairing.EXCHANGE_PREFIX] or [CHANNEL_PREFIX]. */
    fun isMinted(exchangeId: String): Boolean =
        exchangeId.startsWith(AccountPairing.EXCHANGE_PREFIX) || exchangeId.startsWith(CHANNEL_PREFIX)
}
