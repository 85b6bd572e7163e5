/*
 * Declares suspending storage for upload intents keyed by asset id, including lookup, unfinished
 * listing and completion with a receipt.
 */
package video.pose.core.cloud

/** Persistence of upload intents and their completion receipts. */
interface UploadStore {
    suspend fun insert(intent: UploadIntent)
    suspend fun save(intent: UploadIntent)
    suspend fun get(assetId: String): UploadIntent?
    suspend fun unfinished(): List<UploadIntent>
    suspend fun complete(assetId: String, receipt: CloudReceipt)
}
