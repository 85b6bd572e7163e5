/*
 * Lets the receiver's capability declaration be fetched by invoking a stored object.
 */
package video.pose.app.ui

import video.pose.app.AppGraph
import video.pose.core.media.ReceiverCapabilities

// Bound reference to AppGraph.receiverDeclaration.
internal class ReceiverDeclarationRef(private val graph: AppGraph) {
    suspend operator fun invoke(): ReceiverCapabilities = graph.receiverDeclaration()
}
