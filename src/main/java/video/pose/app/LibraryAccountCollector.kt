package video.pose.app

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.account.AccountState

// Once Bound, publish the accountId; otherwise fall back to the owner.
class LibraryAccountCollector(
    private val downstream: FlowCollector<String>,
    private val owner: String,
) : FlowCollector<AccountState> {
    override suspend fun emit(value: AccountState) {
        // Every non-Bound state maps to owner, so each upstream emission yields exactly one value.
        val accountId = (value as? AccountState.Bound)?.accountId ?: owner
        downstream.emit(accountId)
    }
}
