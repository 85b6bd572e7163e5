/*
 * Turns a stream of account states into account ids, using the owner whenever the state is not
 * Bound.
 */
package video.pose.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.account.AccountState

class LibraryAccountFlow(
    private val source: Flow<AccountState>,
    private val owner: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts its own collection of the source.
        source.collect(LibraryAccountCollector(collector, owner))
    }
}
