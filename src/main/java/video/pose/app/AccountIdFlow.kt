/*
 * Turns a stream of account states into a stream of logged-in account ids by collecting the
 * upstream through AccountIdCollector, which emits null for any state without one.
 */
package video.pose.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.account.AccountState

internal class AccountIdFlow(
    private val upstream: Flow<AccountState>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(AccountIdCollector(collector))
    }
}
