package video.pose.app

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.account.AccountState
import video.pose.app.account.loggedIn

// Forwards the account id of a logged-in bound account, otherwise null.
internal class AccountIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<AccountState> {
    override suspend fun emit(value: AccountState) {
        // Emits once per upstream state, so repeated nulls are not deduplicated here.
        downstream.emit((value as? AccountState.Bound)?.takeIf { it.loggedIn }?.accountId)
    }
}
