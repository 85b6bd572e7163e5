package video.pose.app.interval

import video.pose.app.control.AdmissionFence
import video.pose.app.control.CameraTrust
import video.pose.core.interval.AuthenticatedDelivery
import video.pose.core.interval.AuthorizedIssuer
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CameraCommandAuthorizer
import video.pose.core.interval.CloseSession
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.OpenSession
import video.pose.core.interval.StopCamera
import video.pose.core.util.fromBase64

/**
 * Authorises an interval command against THIS camera's locally trusted peer list.
 *
 *  * New work (`OpenSession`, `BeginInterval`) is checked against `TrustedPeerDao.newWorkPeer` and, when a
 *    [CameraTrust] is present, must also have a new-work epoch; an authorised `BeginInterval` reports that
 *    epoch to the [AdmissionFence].
 *  * Every other command is checked against `TrustedPeerDao.transportPeer`.
 *
 *  The `cameraId` guard selects THIS device. The binding is `AuthenticatedDelivery.authenticatedDeviceId`,
 *  which must equal the command's issuer.
 *
 *  The local SPKI bytes are copied before they are handed out.
 */
class RoomCameraCommandAuthorizer(
    private val cameraDeviceId: String,
    private val localPublicSpki: ByteArray,
    private val peers: TrustedPeerDao,
    private val trust: CameraTrust? = null,
    private val fence: AdmissionFence? = null,
) : CameraCommandAuthorizer {
    init { require(cameraDeviceId.isNotBlank() && localPublicSpki.isNotEmpty()) }

    override suspend fun authorize(command: IntervalCommand, delivery: AuthenticatedDelivery): AuthorizedIssuer? {
        // The command must target this camera, and the transport-authenticated identity must equal
        // the claimed issuer, or nothing further is checked.
        if (command.cameraId != cameraDeviceId || delivery.authenticatedDeviceId != command.issuerDeviceId) return null
        // In-process delivery is only accepted from the camera's own identity.
        if (delivery.route == DeliveryRoute.IN_PROCESS) {
            if (command.issuerDeviceId != cameraDeviceId) return null
            // The key is copied so a caller cannot alter the stored local key.
            return AuthorizedIssuer(localPublicSpki.copyOf())
        }
        // The camera's own identity is accepted over a transport only on the internet route.
        if (command.issuerDeviceId == cameraDeviceId) {
            if (delivery.route != DeliveryRoute.INTERNET) return null
            return AuthorizedIssuer(localPublicSpki.copyOf())
        }
        // A remote StopCamera is never authorised here.
        if (command is StopCamera) return null
        val newWork = command is OpenSession || command is BeginInterval
        // With a trust present, new work from an issuer without an epoch is rejected before any
        // peer lookup. Without a trust the epoch stays null and the fence is never told.
        val newWorkEpoch = if (newWork && trust != null) trust.newWorkEpoch(command.issuerDeviceId)
            ?: return null else null
        val peer = (if (newWork) peers.newWorkPeer(command.issuerDeviceId) else peers.transportPeer(command.issuerDeviceId))
            ?: return null
        // Over Wi-Fi Aware, only peers recorded with platform "android" are accepted.
        if (delivery.route == DeliveryRoute.WIFI_AWARE && peer.peerPlatform != "android") return null
        // Undecodable or empty key text rejects the command instead of throwing.
        val peerSpki = runCatching { peer.peerPublicSpkiBase64.fromBase64() }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: return null
        // The fence is told only after every check has passed, so a rejected command never reaches
        // it.
        if (command is BeginInterval && newWorkEpoch != null) fence?.authorized(command.plan.key, newWorkEpoch)
        return AuthorizedIssuer(peerSpki)
    }

    override suspend fun withdrawnIssuer(command: IntervalCommand, delivery: AuthenticatedDelivery): AuthorizedIssuer? {
        val terminal = command is EndInterval || command is CloseSession
        // Only new-work and terminal commands from a remote peer qualify, and only when a trust
        // with a nonzero version is present.
        if ((command !is OpenSession && command !is BeginInterval && !terminal) ||
            command.cameraId != cameraDeviceId ||
            delivery.route == DeliveryRoute.IN_PROCESS ||
            delivery.authenticatedDeviceId != command.issuerDeviceId ||
            command.issuerDeviceId == cameraDeviceId ||
            trust == null || trust.version == 0L
        ) return null
        val peer = peers.byId(command.issuerDeviceId) ?: return null
        // Terminal commands count as withdrawn only for revoked peers; new work also for retired peers or
        // when the trust reports the issuer's new work as withdrawn.
        val currentlyWithdrawn = if (terminal) peer.revokedAt != null
        else if (peer.revokedAt != null || peer.retiredAt != null) true
        else trust != null && trust.newWorkWithdrawn(command.issuerDeviceId)
        if (!currentlyWithdrawn) return null
        if (delivery.route == DeliveryRoute.WIFI_AWARE && peer.peerPlatform != "android") return null
        val peerSpki = runCatching { peer.peerPublicSpkiBase64.fromBase64() }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: return null
        return AuthorizedIssuer(peerSpki)
    }

    /**
     * A stop is accepted only in-process, with the target, issuer and authenticated identity all
     * equal to this camera.
     */
    override fun authorizeLocalStop(
        command: StopCamera,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? = if (delivery.route == DeliveryRoute.IN_PROCESS &&
        command.cameraId == cameraDeviceId &&
        command.issuerDeviceId == cameraDeviceId &&
        delivery.authenticatedDeviceId == cameraDeviceId
    ) AuthorizedIssuer(localPublicSpki.copyOf()) else null

    override suspend fun historicalIssuer(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
    ): AuthorizedIssuer? {
        // Unlike authorize, this applies no new-work, revocation or retirement check; any stored
        // peer found by id qualifies.
        if (command.cameraId != cameraDeviceId ||
            delivery.route == DeliveryRoute.IN_PROCESS ||
            delivery.authenticatedDeviceId != command.issuerDeviceId ||
            command.issuerDeviceId == cameraDeviceId
        ) return null
        val peer = peers.byId(command.issuerDeviceId) ?: return null
        if (delivery.route == DeliveryRoute.WIFI_AWARE && peer.peerPlatform != "android") return null
        val peerSpki = runCatching { peer.peerPublicSpkiBase64.fromBase64() }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: return null
        return AuthorizedIssuer(peerSpki)
    }
}
