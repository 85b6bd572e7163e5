package video.pose.core.cloud

import io.tus.java.client.TusClient
import java.net.HttpURLConnection

/**
 * A [TusClient] that hands every connection it prepares to [tune], after the
 * default preparation of [TusClient.prepareConnection].
 */
internal class TuneableTusClient(
    private val tune: ((HttpURLConnection) -> Unit)?,
) : TusClient() {
    override fun prepareConnection(connection: HttpURLConnection) {
        super.prepareConnection(connection)
        // Runs after the default preparation, so settings made here override it. A null tune
        // leaves the connection as prepared.
        tune?.invoke(connection)
    }
}
