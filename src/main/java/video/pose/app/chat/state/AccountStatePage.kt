/*
 * One pulled page of state events for a group generation, with paging positions and a more flag.
 */
package video.pose.app.chat.state

data class AccountStatePage(
    val account: String,
    val group: String,
    val generation: Long,
    val events: List<AccountStateEvent>,
    val next: Long,
    val through: Long,
    val more: Boolean
)
