package video.pose.app.interval

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One command's delivery toward one target camera. State moves from pending or sent to
 * robot-accepted or robot-rejected.
 */
@Entity(
    tableName = "rider_delivery_ledger",
    indices =
        [
            Index(value = ["sessionId", "runId", "commandId", "targetCameraId"], unique = true),
            Index("state"), Index("targetCameraId", "state"), Index("sessionId"), Index("sessionId", "state"), Index("ordinal"),
        ],
)
/**
 * The unique index makes a repeat of the same command toward the same camera a conflict.
 * RiderDeliveryDao.insert ignores the repeat and returns -1. Leaving ordinal at 0 lets Room assign
 * it.
 */
data class RiderDeliveryLedgerRow(
    /** serial assigned by Room */
    @PrimaryKey(autoGenerate = true) val ordinal: Long = 0,
    val sessionId: String,
    val runId: String,
    val commandId: String,
    val targetCameraId: String,
    val canonicalCommand: String,
    val signatureBase64: String,
    val state: String,
    val acceptedSequence: Long? = null,
    val rejectedStatus: Int? = null,
    val rejectedCode: String? = null,
)
