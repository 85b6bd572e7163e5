package video.pose.core.interval

/**
 * Decides which issuer, if any, may deliver a camera interval command.
 */
public interface CameraCommandAuthorizer {
    /**
     * Unlike the lookups below, this has no default; `null` refuses the command.
     */
    public suspend fun authorize(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer?

    /**
     * Resolves the issuer of a previously admitted command; none by default.
     */
    public suspend fun historicalIssuer(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? = null

    /**
     * Resolves the issuer for a withdrawal; none by default.
     */
    public suspend fun withdrawnIssuer(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? = null

    /**
     * Not suspending, unlike the others; by default it yields no issuer.
     */
    public fun authorizeLocalStop(
        command: StopCamera,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? = null
}
