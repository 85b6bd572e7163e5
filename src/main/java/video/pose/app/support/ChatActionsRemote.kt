package video.pose.app.support

/**
 * The three host calls the card layer makes: confirm, result and cancel.
 */
interface ChatActionsRemote {
    suspend fun confirm(actionId: String, capability: String): ActionAnswer
    suspend fun result(actionId: String, ok: Boolean, code: String?, undo: Boolean): ActionAnswer
    /**
     * Unlike confirm, cancel carries no capability, only the action id.
     */
    suspend fun cancel(actionId: String): ActionAnswer
}
