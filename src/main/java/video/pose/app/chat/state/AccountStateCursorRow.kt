/*
 * Holds one owner's paging position for an account, group and generation; a new row starts at zero
 * with no bounds and older paging not finished.
 */
package video.pose.app.chat.state

data class AccountStateCursorRow(
    val owner: String,
    val accountId: String,
    val groupId: String,
    val generation: Long,
    val stateAfter: Long = 0L,
    val contentAfter: Long = 0L,
    val stateThrough: Long? = null,
    val contentThrough: Long? = null,
    val olderBefore: Long? = null,
    val olderDone: Boolean = false,
)
