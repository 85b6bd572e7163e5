/*
 * Authorizes interval commands for one camera by splitting them into stage-scoped commands,
 * recognized when StageEProtocol yields a context, and legacy ones handled by the wrapped
 * authorizer. Stage commands must pass identity, route and target checks. End and close then go to
 * stage helpers, while begin and open must resolve a source key, win a permit from the authority
 * and be charged to the issuer. Accepted begins are offered to the stage, and their source key is
 * stored in resolvedKeys.
 */
package video.pose.app.control

import video.pose.core.control.CameraOperation
import video.pose.core.control.CameraResolution
import video.pose.core.interval.AuthenticatedDelivery
import video.pose.core.interval.AuthorizedIssuer
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CameraCommandAuthorizer
import video.pose.core.interval.CloseSession
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.OpenSession
import video.pose.core.interval.StageEProtocol
import video.pose.core.interval.StopCamera
import video.pose.core.interval.key
import video.pose.core.util.fromBase64

/**
 * Stage-scoped commands are accepted only when addressed to this camera, sent by the
 * authenticated issuer over the internet route, and permitted by the camera's authority.
 * Legacy commands delegate unchanged; a legacy BEGIN from another device over a non-local
 * route is only accepted while others are allowed to use this camera.
 */
internal class StageECameraAuthorizer(
    private val stage: StageECamera,
    private val legacy: CameraCommandAuthorizer,
) : CameraCommandAuthorizer {

    override suspend fun authorize(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? {
        val context = StageEProtocol.contextOf(command)
        if (context == null) {
            if (
                command is BeginInterval &&
                delivery.route != DeliveryRoute.IN_PROCESS &&
                command.issuerDeviceId != stage.cameraId
            ) {
                // The facts are read once, so the epoch recorded in Paired comes from the same
                // snapshot whose allowOthersAsCamera flag was checked.
                val facts = stage.authority.current()
                if (!facts.allowOthersAsCamera) return null
                val issuer = legacy.authorize(command, delivery) ?: return null
                // The begin is offered only after the legacy authorizer accepts it, so a rejected
                // begin never reaches the stage.
                stage.offer(
                    command,
                    StageECamera.StartAuthority.Paired(facts.epoch),
                )
                return issuer
            }
            return legacy.authorize(command, delivery)
        }
        // The command must be addressed to this camera and sent by the device it names as issuer,
        // so an authenticated device cannot act in another device's name.
        if (command.cameraId != stage.cameraId || delivery.authenticatedDeviceId != command.issuerDeviceId) {
            return null
        }
        if (delivery.route != DeliveryRoute.INTERNET) return null
        val issuer = command.issuerDeviceId
        // A context with no target for this camera rejects the command.
        val target = context.target(stage.cameraId) ?: return null
        if (command is EndInterval) return stage.endIssuer(command, target.source, command, delivery, legacy)
        if (command is CloseSession) return stage.closeIssuer(command, target.source, delivery, legacy)
        // Every other stage command kind is refused; only begin and open take the permit path
        // below.
        if (command !is BeginInterval && command !is OpenSession) return null
        val sourceKey = stage.sourceKey(target.source, command, delivery, legacy) ?: return null
        val decision = stage.authority.resolve(
            context,
            issuer,
            CameraOperation.ACCEPT_CONTROL,
            stage.fingerprint(sourceKey),
        )
        if (decision !is CameraResolution.Permit) return null
        // Charging runs after the permit, so a denied command is never charged, and a failed
        // charge rejects even a permitted command.
        if (!stage.charge(command, issuer)) return null
        if (command is BeginInterval) {
            stage.offer(command, StageECamera.StartAuthority.Group(decision))
            stage.resolvedKeys[command.key] = sourceKey
        }
        // The issuer carries the decoded source key bytes, not the issuer device id.
        return AuthorizedIssuer(fromBase64(sourceKey))
    }

    override fun authorizeLocalStop(
        command: StopCamera,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? = legacy.authorizeLocalStop(command, delivery)

    override suspend fun withdrawnIssuer(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? =
        if (StageEProtocol.contextOf(command) == null) legacy.withdrawnIssuer(command, delivery) else null

    override suspend fun historicalIssuer(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? {
        val context = StageEProtocol.contextOf(command)
            ?: return legacy.historicalIssuer(command, delivery)
        if (command.cameraId != stage.cameraId ||
            delivery.authenticatedDeviceId != command.issuerDeviceId
        ) {
            return null
        }
        // Prefer the key accepted for this run; otherwise resolve it from the target's source.
        val sourceKey = command.runId?.let {
            // A null runId or no accepted key falls through to the target lookup; a missing target
            // or unresolved key returns null.
            stage.acceptedKey(command.issuerDeviceId, command.sessionId, it)
        } ?: run {
            val target = context.target(stage.cameraId) ?: return null
            stage.sourceKey(target.source, command, delivery, legacy)
        } ?: return null
        return AuthorizedIssuer(fromBase64(sourceKey))
    }
}
