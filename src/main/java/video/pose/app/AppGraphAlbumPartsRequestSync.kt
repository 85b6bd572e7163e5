/*
 * Binds requestSharedComparisonSync to one AppGraph as a zero-argument function; each invoke asks
 * that graph for the sync once.
 */
package video.pose.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class AppGraphAlbumPartsRequestSync(receiver: AppGraph) :
    FunctionReferenceImpl(0, receiver, AppGraph::class.java, "requestSharedComparisonSync", "requestSharedComparisonSync()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as AppGraph).requestSharedComparisonSync()
    }
}
