/*
 * Wraps the activityStarted check of one AppGraph as a zero-argument function, so each invoke
 * reads the current Boolean from that graph.
 */
package video.pose.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class AppGraphAlbumPartsActivityStarted(receiver: AppGraph) :
    FunctionReferenceImpl(0, receiver, AppGraph::class.java, "activityStarted", "activityStarted${'$'}app_debug()Z", 0),
    Function0<Any?> {
    override fun invoke(): Boolean = (receiver as AppGraph).activityStarted()
}
