/*
 * Groups state acknowledgements for one account, group and generation.
 */
package video.pose.app.chat.state

data class AccountStateAckPage(
    val account: String,
    val group: String,
    val generation: Long,
    val results: List<AccountStateAck>,
)
