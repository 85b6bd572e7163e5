/*
 * Declares the suspend calls a control backend offers: reading, opening and closing sessions,
 * creating and reading commands, storing per-target receipts and paging pending work. Most return
 * a projection or a page, and the three members with bodies are defaults that implementations may
 * leave as they are.
 */
package video.pose.core.command

interface ControlBackend {
    /**
     * The default fails with status 503 and code rtm_unavailable, so callers must be ready to
     * catch the exception.
     */
    @Throws(ControlBackendException::class)
    suspend fun rtmToken(): RealtimeToken =
        throw ControlBackendException(503, "rtm_unavailable")

    suspend fun readSession(sessionId: String): SessionProjection

    suspend fun openSession(sessionId: String, epoch: Int, targets: Set<String>): SessionProjection

    suspend fun closeSession(sessionId: String): SessionProjection

    suspend fun createCommand(record: ControlCommandRecord): CommandProjection

    suspend fun putReceipt(key: CommandKey, target: String, receipt: ExecutionReceipt, command: ControlCommandRecord? = null): CommandProjection

    suspend fun readCommand(key: CommandKey): CommandProjection

    suspend fun pending(after: Long, limit: Int = 100): PendingPage

    suspend fun cameraState(sessionId: String, cameraId: String): String? = null

    suspend fun putCameraState(sessionId: String, cameraId: String, revision: Long, sentAt: Long, envelope: String) {}
}
