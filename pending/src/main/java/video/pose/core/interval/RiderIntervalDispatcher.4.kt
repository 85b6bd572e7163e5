package video.pose.core.interval

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import video.pose.core.replication.StateObject

class RiderIntervalDispatcher(
    private val riderDeviceId: String,
    private val local: LocalPeerSessions,
    private val inProcess: IntervalCommandIngress?,
    private val ledger: RiderDeliveryLedger,
    private val cameraResult: suspend (RiderDeliveryIntent) -> StateObject?,
    private val offerable: (BeginInterval) -> Boolean,
) {
    /** One register per delivery goal this pass has not yet settled. */
    private class Waiting(val row: RiderDeliveryRow, val command: IntervalCommand, var turn: Long = 0)

    private val localWaiting = LinkedHashMap<Pair<IntervalCommandKey, String>, Waiting>()

    /**
     * Local routes that reach the camera itself, cached in [routes]; a failed lookup is cached as
     * no route.
     */
    private suspend fun localPassRoutesTo(
        routes: HashMap<String, List<LocalControlRoute>>,
        camera: String,
    ): List<LocalControlRoute> =
        routes.getOrPut(camera) {
            try {
                local.routesTo(camera).filter { it.peerDeviceId == camera }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }
    private suspend fun localPassReachable(routes: HashMap<String, List<LocalControlRoute>>, camera: String): Boolean =
        if (camera == riderDeviceId) inProcess != null else localPassRoutesTo(routes, camera).isNotEmpty()

    private val localRefused = LinkedHashSet<Pair<IntervalCommandKey, String>>()

    private suspend fun localPassDiscover(routes: HashMap<String, List<LocalControlRoute>>, row: RiderDeliveryRow) {
        val intent = row.intent
        val goal = intent.commandKey to intent.targetCameraId
        if (goal in localWaiting || goal in localRefused) return
        if (!localPassReachable(routes, intent.targetCameraId)) return
        if (cameraResult(intent) != null) return
        val command = IntervalCommandWire.decode(intent.proof.canonicalCommand)
        if (command is BeginInterval && !offerable(command)) return
        // A session opening or an interval start is checked against its withdrawal before it
        // enters the local register.
        if ((command is OpenSession || command is BeginInterval) && ledger.withdrawn(intent.commandKey, intent.targetCameraId)) return
        localWaiting[goal] = Waiting(row, command)
    }

    /** Rank of a command: ending commands first, then session close, then session open, then the rest. */
    private fun localPassRank(command: IntervalCommand): Int = when (command) {
        is EndInterval, is StopCamera -> 0
        is CloseSession -> 1
        is OpenSession -> 2
        else -> 3
    }

    /**
     * Settle only the delivery goal this pass owns; returns whether the answer recorded the
     * command.
     */
    private fun localPassSettle(
        answered: Ref.IntRef,
        ending: HashSet<Pair<String, RunKey>>,
        answer: Answer,
        intent: RiderDeliveryIntent,
    ): Boolean {
        when (answer) {
            Answer.RECORDED -> {
                answered.element++
                localWaiting.remove(intent.commandKey to intent.targetCameraId)?.command
                    ?.let { it as? EndInterval }?.plan?.key?.let { ending.remove(intent.targetCameraId to it) }
                return true
            }
            Answer.REFUSED -> {
                if (localRefused.size >= 1024) localRefused.remove(localRefused.first())
                localRefused += intent.commandKey to intent.targetCameraId
                localWaiting.remove(intent.commandKey to intent.targetCameraId)
                return false
            }
            Answer.LATER -> return false
        }
    }
}
