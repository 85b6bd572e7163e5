/*
 * Suspending function that delegates to AppGraph's wait for the import encoder release.
 */
package video.pose.app

internal class ImportEncoderAwaiter(private val graph: AppGraph) : suspend () -> Unit {
    override suspend fun invoke() = graph.awaitImportEncoderRelease()
}
