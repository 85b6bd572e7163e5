/*
 * Arms one target peer for a run and then starts it, skipping peers with no stored pairing. When
 * the config enables the fast control path and the peer supports it, sendStartRun is called with
 * sendArmFirst set and nothing else is sent. Otherwise an ARM_RUN request carrying the session id
 * is awaited, the round trip is noted, a CAMERA_STATUS reply is applied, and START_RUN follows. A
 * failed ARM_RUN goes to onCommandFailed and ends the job.
 */
package video.pose.core.rider

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject

import video.pose.core.control.ControlSession
import video.pose.core.model.Run
import video.pose.core.model.SnowSession
import video.pose.core.protocol.ArmRunPayload
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.rider.RiderCore.Peer

internal suspend fun armNextRunTargetJob(core: RiderCore, peer: Peer, cs: ControlSession, s: SnowSession, run: Run, startAt: Long) {
    if (core.store.pairing(peer.cameraId) == null) return

    // Fast-control path: hand the run straight to sendStartRun.
    if (core.config.fastControlPath && cs.peerSupports("fast-control")) {
        core.sendStartRun(cs, peer, s, run.runId, startAt, sendArmFirst = true)
        return
    }

    // Otherwise an explicit ARM_RUN round trip comes before START_RUN.
    val arm = try {
        cs.request(
            cs.newEnvelope(
                MessageType.ARM_RUN,
                MessageCodec.json.encodeToJsonElement(
                    ArmRunPayload.serializer(),
                    ArmRunPayload(run.runId, s.defaultMaxDurationMs, s.preset),
                ) as JsonObject,
                runId = run.runId,
            ).copy(sessionId = s.sessionId),
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the enclosing scope can stop this job; the generic catch
        // below would otherwise swallow it.
        throw e
    } catch (e: Exception) {
        core.onCommandFailed(peer, cs, MessageType.ARM_RUN, run.runId, e)
        return
    }
    core.noteRoundTrip(peer)
    if (arm.type == MessageType.CAMERA_STATUS) core.applyCameraStatus(peer, arm)

    core.sendStartRun(cs, peer, s, run.runId, startAt)
}
