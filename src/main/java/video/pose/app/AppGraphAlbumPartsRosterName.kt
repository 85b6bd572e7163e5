/*
 * Binds rosterName to one AppGraph as a one-argument function that maps a device string to the
 * name the graph returns for it.
 */
package video.pose.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class AppGraphAlbumPartsRosterName(receiver: AppGraph) :
    FunctionReferenceImpl(1, receiver, AppGraph::class.java, "rosterName", "rosterName(Ljava/lang/String;)Ljava/lang/String;", 0),
    Function1<String, Any?> {
    override fun invoke(device: String): String = (receiver as AppGraph).rosterName(device)
}
