package video.pose.app.interval

import androidx.room.Entity

/**
 * Stored revocation obligation for a pairing exchange with a peer device.
 */
@Entity(tableName = "pairing_revocations_v2", primaryKeys = ["peerDeviceId", "exchangeId"])
data class PairingRevocationRow(
    val peerDeviceId: String,
    val exchangeId: String,
    val proofWrapped: String,
    val createdAt: Long,
    val putPending: Boolean,
    /** Null while the revocation is still pending. */
    val settledAt: Long? = null,
)
