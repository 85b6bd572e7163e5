package video.pose.core.pairing

/**
 * Recognises exchange ids that belong to account exchanges.
 */
object AccountPairing {
    /** Prefix shared by all account exchange ids. */
    const val EXCHANGE_PREFIX = "acct-"

    /** True iff [exchangeId] starts with [EXCHANGE_PREFIX]. */
    fun isAccountExchange(exchangeId: String): Boolean = exchangeId.startsWith(EXCHANGE_PREFIX)
}
