package video.pose.app.control

/**
 * What kicked the Pull lane into motion.
 */
sealed interface KickCause {
    /** The backend accepted. */
    data object BackendAccepted : KickCause

    /** The network is back. */
    data object NetworkUp : KickCause

    /** A sync link came up. */
    data class LinkUp(val link: SyncLink) : KickCause

    /** A row was committed. */
    data object RowCommitted : KickCause

    /** The user did something explicit. */
    data object UserAction : KickCause

    /** Something arrived inbound, of the given kind. */
    data class Inbound(val kind: InboundKind, val identity: String? = null) : KickCause
}
