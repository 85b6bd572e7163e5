/*
 * Declares storage for cached speech rows addressed by reader id, epoch and source key, with
 * single and bulk upserts, lookups, a limited ready-descriptions query, and deletions scoped to
 * one source, to other epochs or to a whole reader.
 */
package video.pose.app.speech

abstract class SpeechCacheDao {
    abstract suspend fun upsert(row: SpeechCacheRow)
    abstract suspend fun upsertAll(rows: List<SpeechCacheRow>)
    abstract suspend fun row(readerId: String, epoch: Long, sourceKey: String): SpeechCacheRow?
    abstract suspend fun rows(readerId: String, epoch: Long): List<SpeechCacheRow>
    abstract suspend fun readyDescriptions(readerId: String, limit: Int): List<SpeechCacheRow>
    abstract suspend fun deleteSource(readerId: String, epoch: Long, sourceKey: String)
    abstract suspend fun clearOtherEpochs(readerId: String, epoch: Long)
    abstract suspend fun clearReader(readerId: String)
}
