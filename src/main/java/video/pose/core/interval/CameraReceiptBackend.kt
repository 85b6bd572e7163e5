package video.pose.core.interval

import video.pose.core.crypto.P256KeyPair
import video.pose.core.replication.StateBackend
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateObjectKey
import video.pose.core.replication.StateSnapshotPage

/**
 * Delivers an acknowledged stop demand to the local camera issuer.
 *
 * When this camera writes a command result for a stop that it issued for itself
 * and that carries no issuer proof, the camera issues the proof and submits it
 * before passing the update on.
 */
class CameraReceiptBackend(
    private val inner: StateBackend,
    private val commands: IntervalCommandBackend,
    private val cameraId: String,
    private val issuerKey: P256KeyPair,
) : StateBackend {
    override suspend fun put(update: StateObject): StateObject {
        if (update.key.writerDeviceId == cameraId && update.key.kind == "command_result") {
            // Strict decoding throws on malformed content, so such a result is never passed to
            // inner.
            val record = V2Json.strict.decodeFromString(
                CommandRecord.serializer(),
                update.content,
            )
            val command = record.command
            // Results that already carry a proof, or stops naming another issuer or camera, pass
            // through untouched.
            if (record.issuerProof == null && command is StopCamera && command.issuerDeviceId == cameraId &&
                command.cameraId == cameraId
            ) {
                val proof = IntervalIssuerProof.issue(command, issuerKey)
                // Submitted before inner.put, so if submission throws, the result is not written
                // either.
                commands.submit(proof)
            }
        }
        return inner.put(update)
    }

    /**
     * Reads go straight to inner; only put is intercepted.
     */
    override suspend fun snapshot(
        cursor: String?,
        limit: Int,
    ): StateSnapshotPage = inner.snapshot(cursor, limit)

    override suspend fun snapshot(
        cursor: String?,
        limit: Int,
        ifNoneMatch: String?,
    ): StateSnapshotPage = inner.snapshot(cursor, limit, ifNoneMatch)

    override suspend fun get(key: StateObjectKey): StateObject? = inner.get(key)
}
