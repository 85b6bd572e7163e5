/*
 * Bundles a run plan with per-camera begin and end interval commands and their issuer proofs; init
 * checks that all of them agree, and any mismatch makes require throw IllegalArgumentException.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class RiderPlanRecord(
    val plan: RunPlan,
    val beginCommands: Map<String, BeginInterval>,
    val beginProofs: Map<String, IntervalIssuerProof>,
    val endCommands: Map<String, EndInterval> = emptyMap(),
    val endProofs: Map<String, IntervalIssuerProof> = emptyMap(),
) {
    init {
        require(beginCommands.keys == plan.targetCameraIds)
        require(beginProofs.keys == beginCommands.keys)
        // End commands may be absent entirely, but if any exist they must cover every target
        // camera.
        require(endCommands.isEmpty() || endCommands.keys == plan.targetCameraIds)
        require(endProofs.keys == endCommands.keys)
        // Begin commands need only sameFrozenContent with the plan, whereas end commands below
        // must equal it exactly.
        require(
            beginCommands.all { (cameraId, command) ->
                cameraId == command.cameraId &&
                    command.plan.sameFrozenContent(plan)
            },
        )
        require(
            endCommands.all { (cameraId, command) ->
                cameraId == command.cameraId && command.plan == plan
            },
        )
        // Each proof must carry exactly the wire encoding of its camera's command; getValue cannot
        // fail because the key checks above run first.
        require(
            beginProofs.all { (cameraId, proof) ->
                proof.canonicalCommand == IntervalCommandWire.encode(beginCommands.getValue(cameraId))
            },
        )
        require(
            endProofs.all { (cameraId, proof) ->
                proof.canonicalCommand == IntervalCommandWire.encode(endCommands.getValue(cameraId))
            },
        )
    }
}
