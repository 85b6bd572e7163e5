/*
 * Exposes one run's marks as a flow; each collect wraps its collector in RunMarksCollector and
 * collects the untyped upstream again.
 */
package video.pose.app.album.threads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.RunKey
import video.pose.app.album.RunMark

class RunMarksFlow(
    private val flow: Flow<Any?>,
    private val run: RunKey,
) : Flow<List<RunMark>> {
    override suspend fun collect(collector: FlowCollector<List<RunMark>>) {
        flow.collect(RunMarksCollector(collector, run))
    }
}
