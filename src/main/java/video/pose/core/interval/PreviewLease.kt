/*
 * Tracks one camera preview lease through its states and computes what the camera must capture.
 * captureDemand puts accepted or time-pending runs and every preview in OPENING or LIVE into one
 * set of demand ids. A lease must have a receiver while it needs capture, and it is due only on
 * the boot it opened under and before its expiry. end moves it to a terminal state with a reason
 * and an end time.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable
import video.pose.core.media.ReceiverCapabilities

/** Runs that are accepted or waiting for their time, plus previews that need capture. */
fun CameraSnapshot.captureDemand(): Set<CaptureDemandId> {
    val keys =
        intervals.values
            .filter {
                it.status == IntervalStatus.ACCEPTED || it.status == IntervalStatus.PENDING_TIME
            }
            .mapTo(HashSet<CaptureDemandId>()) { CaptureDemandId.Run(it.key) }
    previews.values
        .filter(PreviewLease::needsCapture)
        .forEach { keys.add(CaptureDemandId.Preview(it.key)) }
    return keys
}

@Serializable data class PreviewLease(
 val key: PreviewKey,
 val cameraId: String,
 val viewerDeviceId: String,
 val receiver: ReceiverCapabilities?,
 val openWire: String,
 val openCommandId: String,
 val cameraBootId: String,
 val openedElapsedMs: Long,
 val expiresElapsedMs: Long,
 val stopRevisionSeen: Long,
 val state: PreviewLeaseState=PreviewLeaseState.OPENING,
 val lastSequence: Long = 0L,
 val lastCommandId: String = openCommandId,
 val executionId: Long? = null,val streamId:String?=null,val audioEnabled:Boolean?=null,val endedElapsedMs:Long?=null,val reason:String?=null) {
 init {require(cameraId.isNotBlank()&&viewerDeviceId.isNotBlank()&&cameraBootId.isNotBlank());require(openWire.isNotBlank()&&openCommandId.isNotBlank()&&lastCommandId.isNotBlank());require(openedElapsedMs>=0&&expiresElapsedMs>=openedElapsedMs);require(stopRevisionSeen>=0&&lastSequence>=0&&(executionId==null||executionId>=0));require(endedElapsedMs==null||endedElapsedMs>=openedElapsedMs);require(reason==null||FailureToken.valid(reason));require(!needsCapture||receiver!=null)}
 val needsCapture:Boolean get()=state==PreviewLeaseState.OPENING || state==PreviewLeaseState.LIVE
 /**
  * A lease past expiry or from an earlier boot still needs capture but is not due.
  */
 fun due(now:CameraInstant)=needsCapture&&cameraBootId==now.bootId&&now.elapsedMs<expiresElapsedMs
 // The end time is clamped into the lease window only when the camera has not rebooted since opening.
 fun end(next:PreviewLeaseState,now:CameraInstant,why:String?=null):PreviewLease{require(next!=PreviewLeaseState.OPENING&&next!=PreviewLeaseState.LIVE);return copy(state=next,reason=why,endedElapsedMs=if(now.bootId==cameraBootId)now.elapsedMs.coerceIn(openedElapsedMs,expiresElapsedMs) else openedElapsedMs)}
 companion object{const val DURATION_MS=30_000L}
}
