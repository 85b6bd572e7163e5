package video.pose.app.rider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Exactly one row from a Flow: zero rows and a second row both mean there is
 * no single row, so both read null.
 */
class SingleRowFlow(
    private val flow: Flow<List<String>>,
) : Flow<String?> {
    /**
     * Every upstream emission is forwarded, including repeats of the same single row.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(SingleRowMapCollector(collector))
}
