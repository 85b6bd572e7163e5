package video.pose.core.interval

/**
 * The result depends on both the command and how it arrived. Implementations may suspend while
 * they check.
 */
interface PreviewCommandAuthorizer {
    /** Returns whether [command], received through [delivery], is authorized. */
    suspend fun authorize(
        command: PreviewCommand,
        delivery: AuthenticatedDelivery,
    ): Boolean
}
