package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ensures the call link for the bound group and generation and hands its
 * url, or null when the request did not succeed, to the caller. */
class CallLinkStore(private val remote: CallsRemote, private val scope: CoroutineScope) {
    private var key: Pair<String, Long>? = null

    fun bind(group: String, generation: Long) { key = group to generation }

    fun ensure(then: (String?) -> Unit) {
        // Before bind, ensure does nothing and then is never called.
        val (g, gen) = key ?: return
        // The key is read before launching, so a later bind does not redirect this request; any
        // non-Ok reply reaches then as null.
        scope.launch { then((remote.putLink(g, gen, "ensure", null) as? CallReply.Ok)?.value?.url) }
    }
}
