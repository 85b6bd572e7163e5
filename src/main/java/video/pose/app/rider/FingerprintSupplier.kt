/*
 * Exposes the graph's declaration fingerprint as a function, queried anew on each call.
 */
package video.pose.app.rider

import video.pose.app.AppGraph

private class FingerprintSupplier(private val graph: AppGraph) : () -> String {
    override fun invoke(): String = graph.declarationFingerprint()
}
