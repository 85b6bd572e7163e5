/*
 * Room entity holding one scanner pairing request per requestId, with exchange, device, host key
 * and wire fields.
 */
package video.pose.app.interval

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * responseWire is null unless given at construction.
 */
@Entity(tableName = "pairing_v2_scanner_intents")
data class PairingScannerIntentRow(
    @PrimaryKey val requestId: String,
    val exchangeId: String,
    val scannerDeviceId: String,
    val hostDeviceId: String,
    val hostPublicSpkiBase64: String,
    val requestWire: String,
    val qrWrapped: String?,
    val responseWire: String? = null,
    val createdAt: Long,
)
