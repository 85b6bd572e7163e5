/*
 * Defines the Room table of cached review copies, one row per owner and cache id, holding output
 * identity, manifest, attempt counters, state and the wanted flag that the DAO reads and pages.
 */
package video.pose.app.album.review

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key makes a second insert for the same owner and cache_id a constraint conflict;
 * the second index ends with cache_id, the column that paged reads order by.
 */
@Entity(tableName = "review_cache_copies", primaryKeys = ["owner", "cache_id"], indices = [Index("owner", "riderId", "sessionId", "runId", "cameraId", "storageOwner", "outputId", "coverageVersion", "outputVersion", "attemptBindingVersion"), Index("owner", "state", "wanted", "cache_id"), Index("outputBindingToken")])
data class ReviewCacheCopyRow(val owner: String, @ColumnInfo(name = "cache_id") val cacheId: String, val accountId: String, val channelId: String, val generation: Long, val riderId: String, val sessionId: String, val runId: String, val cameraId: String, val storageOwner: String, val outputId: String, val coverageVersion: Long, val outputVersion: String, val manifestDigest: String, val manifestJson: String, val outputBindingToken: String, val attempt: Long, val attemptBindingVersion: Long, val attemptIdentityEpoch: Long, val attemptSelectionEpoch: Long, val state: String, val wanted: Boolean, val failure: String?, val createdAtMs: Long, val changedAtMs: Long)
