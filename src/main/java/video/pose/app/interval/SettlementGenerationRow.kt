package video.pose.app.interval

import androidx.room.Entity

/** Singleton generation counter bumped by the settlement triggers. */
@Entity(tableName = "settlement_generation_v1", primaryKeys = ["id"])
data class SettlementGenerationRow(
    val id: Int,
    val generation: Long,
)
