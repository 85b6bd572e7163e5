/*
 * Room entity with one row per owner describing its offer set: version, fetch time and an
 * authoritative flag.
 */
package video.pose.app.interval

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity("chat_liveness_offers_meta_v1")
data class ChatPairingOffersMetaRow(
    @PrimaryKey val owner: String,
    val version: Long,
    @ColumnInfo(name = "fetched_at") val fetchedAt: Long,
    val authoritative: Boolean,
)
