/*
 * Room entity for one liveness offer; its four-column key lets an owner hold the same exchange for
 * several peers and both host values.
 */
package video.pose.app.interval

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    "chat_liveness_offers_v1",
    primaryKeys = ["owner", "exchange_id", "peer", "host"],
)
data class ChatPairingOfferRow(
    val owner: String,
    @ColumnInfo(name = "exchange_id") val exchangeId: String,
    val peer: String,
    val host: Boolean,
    @ColumnInfo(name = "qr_wrapped") val qrWrapped: String,
)
