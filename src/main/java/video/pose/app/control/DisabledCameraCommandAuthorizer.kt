/*
 * Wraps a legacy authorizer and filters three of its lookups. authorize, historicalIssuer and
 * withdrawnIssuer each test StageEProtocol.contextOf before delegating, so a command with a Stage
 * E context never reaches the legacy authorizer through them.
 */
package video.pose.app.control

import video.pose.core.interval.AuthenticatedDelivery
import video.pose.core.interval.AuthorizedIssuer
import video.pose.core.interval.CameraCommandAuthorizer
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.StageEProtocol
import video.pose.core.interval.StopCamera

/**
 * [DisabledCameraCommandAuthorizer] refuses every Stage E command and hands all other commands to the legacy authorizer.
 */
class DisabledCameraCommandAuthorizer(
    private val legacy: CameraCommandAuthorizer,
) : CameraCommandAuthorizer {
    override suspend fun authorize(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? {
        if (StageEProtocol.contextOf(command) != null) {
            return null
        }
        return legacy.authorize(command, delivery)
    }

    /**
     * No context check is made here, so every StopCamera is passed to the legacy authorizer.
     */
    override fun authorizeLocalStop(
        command: StopCamera,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? = legacy.authorizeLocalStop(command, delivery)

    override suspend fun historicalIssuer(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? {
        // A null result means a Stage E command has no historical issuer either, matching the
        // refusal in authorize.
        if (StageEProtocol.contextOf(command) != null) {
            return null
        }
        return legacy.historicalIssuer(command, delivery)
    }

    override suspend fun withdrawnIssuer(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? {
        if (StageEProtocol.contextOf(command) != null) {
            return null
        }
        return legacy.withdrawnIssuer(command, delivery)
    }
}
