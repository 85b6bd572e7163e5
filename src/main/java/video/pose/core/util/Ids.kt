/*
 * Builds prefixed string ids from random UUID hex, plus numbered run ids and composite capture
 * ids.
 */
package video.pose.core.util

import kotlin.uuid.Uuid
import video.pose.core.crypto.Crypto

/**
 * Centralized id generation, so that id formats stay consistent and readable.
 */
object Ids {
    fun device(): String = "dev_${uuid()}"

    fun session(): String = "ses_${uuid()}"

    /**
     * For run_000012 this gives cap_000012_, then 12 hex chars of the camera hash, then 8 UUID
     * chars.
     */
    fun capture(runId: String, cameraId: String): String =
        "cap_${runId.removePrefix("run_")}_${shortId(cameraId)}_${uuid().take(8)}"

    fun asset(): String = "ast_${uuid()}"

    fun message(): String = "msg_${uuid()}"

    fun mark(): String = "mrk_${uuid()}"

    fun startCommand(runId: String): String = "cmd_$runId"

    /**
     * Pads to six digits, so 12 becomes run_000012.
     */
    fun run(number: Int): String = "run_${number.toString().padStart(6, '0')}"

    /**
     * Returns -1 when the suffix is not an integer.
     */
    fun runNumber(runId: String): Int = runId.removePrefix("run_").toIntOrNull() ?: -1

    fun shortId(deviceId: String): String = shortIdBytes(deviceId).toHex()

    /** First 6 bytes of the SHA-256 of [deviceId]. */
    fun shortIdBytes(deviceId: String): ByteArray =
        Crypto.sha256(deviceId.encodeToByteArray()).copyOf(6)

    fun uuid(): String = Uuid.Companion.random().toHexString()
}
