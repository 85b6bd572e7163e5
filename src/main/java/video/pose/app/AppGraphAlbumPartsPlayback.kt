/*
 * Binds playbackOpportunity to one AppGraph as a zero-argument function; each invoke calls it on
 * that graph and returns Unit.
 */
package video.pose.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class AppGraphAlbumPartsPlayback(receiver: AppGraph) :
    FunctionReferenceImpl(0, receiver, AppGraph::class.java, "playbackOpportunity", "playbackOpportunity${'$'}app_debug()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as AppGraph).playbackOpportunity()
    }
}
