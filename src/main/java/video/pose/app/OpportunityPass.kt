package video.pose.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import video.pose.app.control.PassResult
import video.pose.app.media.originals.OriginalsMount

/** ONE foreground media pass: control debt FIRST, then opportunity, THEN the uploads scan.
 * The typed control result is returned once the pass is done. */
class OpportunityPass(private val mount: OriginalsMount, private val graph: AppGraph) {
    suspend operator fun invoke(scope: CoroutineScope): PassResult? {
        // Started first so control sync runs alongside the rest of the pass; yields null when
        // control or its sync is absent.
        val control = scope.async { graph.control?.sync?.headlessPass() }
        scope.launch { graph.opportunityFirst() }
        scope.launch { graph.opportunitySecond() }
        try {
            // Cancellation is rethrown so a cancelled pass is never recorded as an uploads fault.
            mount.start()
        } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
            // Start failed -> uploads fault, unless a fault is already set.
            graph._view.update { it.copy(probe = e.javaClass.simpleName, fault = it.fault ?: AppGraph.Fault.UPLOADS) }
        }
        // Refresh after the pass, whether or not the start failed.
        graph.refresh(mount)
        // Awaited only after refresh, so the control result never returns before it.
        return control.await()
    }
}
