/*
 * Holds the values that TalkComparisonAuthority.capture checked. current asks that same authority
 * to check them again, and belongsTo matches the authority by reference, not by equality.
 */
package video.pose.app.chat

import video.pose.app.account.AccountServerPrincipal
import video.pose.app.album.SavedComparisonIdentity
import video.pose.app.chat.state.AccountChannelScope

internal class TalkComparisonContext(
    val owner: String,
    val scope: AccountChannelScope,
    val principal: AccountServerPrincipal,
    val sourceIdentity: SavedComparisonIdentity,
    private val authority: TalkComparisonAuthority,
) {
    internal fun current(): Boolean = authority.current(this)
    internal fun belongsTo(value: TalkComparisonAuthority): Boolean = authority === value
}
