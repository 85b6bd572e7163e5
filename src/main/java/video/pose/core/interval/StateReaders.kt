/*
 * Finds which device ids may read a state object's content by switching on its kind and strictly
 * decoding the stored JSON content to pull the relevant id or ids.
 */
package video.pose.core.interval

import video.pose.core.replication.StateObject

object StateReaders {
    /**
     * Only camera_state yields null rather than a set; unknown kinds throw
     * IllegalArgumentException, and content that fails strict decoding also throws.
     */
    fun contentReaders(obj: StateObject): Set<String>? = when (obj.key.kind) {
        "camera_state" -> null
        "rider_plan" -> V2Json.strict.decodeFromString(
            RiderPlanRecord.serializer(),
            obj.content
        ).plan.targetCameraIds
        "interval_execution" -> setOf(
            V2Json.strict.decodeFromString(
                IntervalExecution.serializer(),
                obj.content
            ).plan.riderDeviceId
        )
        "command_result" -> setOf(
            V2Json.strict.decodeFromString(
                CommandRecord.serializer(),
                obj.content
            ).command.issuerDeviceId
        )
        else -> throw IllegalArgumentException("unknown state object kind")
    }
}
