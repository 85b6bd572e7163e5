/*
 * Lists the state-object keys that differ between two snapshots of one camera: its state, changed
 * replicated commands, and changed interval runs.
 */
package video.pose.core.interval

import video.pose.core.replication.StateObjectKey

object CameraStateKeys {
    fun changed(cameraId: String, before: CameraSnapshot, after: CameraSnapshot): List<StateObjectKey> = buildList {
        if (before.state != after.state) add(StateObjectKey(cameraId, "camera_state", cameraId))
        // Only entries in after are walked, so removed commands yield no key.
        after.commands.forEach { (commandId, value) ->
            if (before.commands[commandId] != value && replicated(value))
                add(V2StateIds.commandResultKey(cameraId, commandId))
        }
        // Runs missing from after are likewise never reported.
        after.intervals.forEach { (runId, _) ->
            if (before.intervals[runId] != after.intervals[runId])
                add(StateObjectKey(cameraId, "interval_execution", V2StateIds.run(runId)))
        }
    }

    // Camera settings commands are only replicated once they carry an issuer proof.
    fun replicated(record: CommandRecord): Boolean =
        record.command !is SetCameraSettings || record.issuerProof != null
}
