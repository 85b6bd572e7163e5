/*
 * Admits interval commands for one camera: it decodes the proof's canonical command, refuses a
 * wrong camera, route or sender, and passes the command to the coordinator. It then builds the
 * reply from the command result read back from the store. Every failure becomes a refused reply
 * with a token, except coroutine cancellation, which is rethrown.
 */
package video.pose.core.interval

import java.util.concurrent.CancellationException

import video.pose.core.replication.StateObject
import video.pose.core.replication.StateObjectStore

class CameraIntervalIngress(
    private val cameraId: String,
    private val coordinator: CameraCoordinator,
    private val store: StateObjectStore,
    private val onPendingTime: (BeginInterval) -> Unit = {},
    private val acceptStageE: Boolean = false,
) : IntervalCommandIngress {

    override suspend fun deliver(
        proof: IntervalIssuerProof,
        route: DeliveryRoute,
        transportPeer: String,
    ): IntervalCommandReply {
        val command = try {
            IntervalCommandWire.decode(proof.canonicalCommand)
        } catch (failure: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // a bad command; each catch below keeps the same rule.
            if (failure is CancellationException) throw failure
            return IntervalCommandReply.refused("invalid_command")
        }
        // Unless acceptStageE is set, any command carrying a stage E context is refused as if it
        // could not be decoded.
        if (!acceptStageE && StageEProtocol.contextOf(command) != null) return IntervalCommandReply.refused("invalid_command")
        if (command.cameraId != cameraId) return IntervalCommandReply.refused("wrong_camera")
        if (command is SetCameraSettings && route != DeliveryRoute.IN_PROCESS) {
            return IntervalCommandReply.refused(SETTINGS_ROUTE_UNAVAILABLE)
        }
        // The sender is the transport peer on BLE and Wi-Fi Aware and the command's own issuer on
        // INTERNET. In process, it is null unless the peer equals this camera's id.
        val sender = when (route) {
            DeliveryRoute.BLE, DeliveryRoute.WIFI_AWARE -> transportPeer
            DeliveryRoute.INTERNET -> command.issuerDeviceId
            DeliveryRoute.IN_PROCESS -> transportPeer.takeIf { it == cameraId }
        }
        if (sender == null || sender != command.issuerDeviceId) return IntervalCommandReply.refused("sender_mismatch")
        val delivery = try {
            AuthenticatedDelivery(sender, route, proof)
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            return IntervalCommandReply.refused(PERSISTENCE_FAILURE)
        }
        val result = try {
            coordinator.handle(command, delivery, null)
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            return IntervalCommandReply.refused(PERSISTENCE_FAILURE)
        }
        // A non-durable result is refused with its reason, mapped through FailureToken with
        // REFUSED as the fallback.
        if (!result.durable) return IntervalCommandReply.refused(replyReason(result.reason))
        // The reply comes from the stored record, so a missing, unreadable or mismatching record
        // is refused even after the coordinator reported durability.
        val stored = try {
            storedResult(command)
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            null
        }
            ?: return IntervalCommandReply.refused(replyReason(result.reason ?: PERSISTENCE_FAILURE))
        if (
            command is BeginInterval &&
            stored.second.result.disposition == CommandDisposition.PENDING_TIME
        ) {
            try {
                onPendingTime(command)
            } catch (_: Exception) {
                // A failing callback does not change the reply.
            }
        }
        return IntervalCommandReply.answered(stored.first).also { it.requireAnswers(command) }
    }

    private suspend fun storedResult(
        command: IntervalCommand,
    ): Pair<StateObject, CommandRecord>? {
        val key = V2StateIds.commandResultKey(cameraId, command.key)
        val value = store.local(key) ?: return null
        val record = V2Json.strict.decodeFromString(CommandRecord.serializer(), value.content)
        // A record stored under this key for a different command yields null.
        return if (record.command == command) value to record else null
    }

    private fun replyReason(reason: String?): String = FailureToken.of(reason, REFUSED)

    companion object {
        const val PERSISTENCE_FAILURE = "persistence_failure"
        const val REFUSED = "refused"
        const val SETTINGS_ROUTE_UNAVAILABLE = "settings_route_unavailable"
    }
}
