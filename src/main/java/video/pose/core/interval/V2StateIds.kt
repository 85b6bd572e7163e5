/*
 * Derives string identifiers for runs and interval commands from their strict JSON encoding, and
 * builds the key under which a camera's command result is stored as state.
 */
package video.pose.core.interval

import video.pose.core.replication.StateObjectKey

internal object V2StateIds {
    fun run(key: RunKey): String = V2Json.strict.encodeToString(RunKey.serializer(), key)
    fun command(key: IntervalCommandKey): String = V2Json.strict.encodeToString(IntervalCommandKey.serializer(), key)
    fun commandResultKey(cameraId: String, key: IntervalCommandKey): StateObjectKey = StateObjectKey(
        cameraId,
        V2StateKinds.COMMAND_RESULT,
        command(key)
    )
}
