/*
 * Binds selectedPerson to one AppGraph as a one-argument function taking a device string.
 */
package video.pose.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class AppGraphAlbumPartsSelectedPerson(receiver: AppGraph) :
    FunctionReferenceImpl(1, receiver, AppGraph::class.java, "selectedPerson", "selectedPerson(Ljava/lang/String;)Ljava/lang/String;", 0),
    Function1<String, Any?> {
    /**
     * The result may be null, so callers must handle a device with no selected person.
     */
    override fun invoke(device: String): String? = (receiver as AppGraph).selectedPerson(device)
}
