/*
 * Stores per-session Rider records built from signed delivery intents.
 */
package video.pose.core.interval

interface RiderSessionJournal {
    suspend fun read(sessionId: String): RiderSessionRecord?
    suspend fun append(sessionId: String, priorOpenIntents: List<RiderDeliveryIntent>, signedOpenIntent: RiderDeliveryIntent): RiderSessionRecord
    suspend fun open(sessionId: String, signedOpenIntents: List<RiderDeliveryIntent>): RiderSessionRecord
    suspend fun close(sessionId: String, signedCloseIntents: List<RiderDeliveryIntent>): RiderSessionRecord
    /**
     * Pages through sessions after the given id, up to the given limit.
     */
    suspend fun sessionsAfter(afterSessionId: String?, limit: Int): List<RiderSessionRecord>
}
