package video.pose.core.cloud

import io.tus.java.client.TusURLStore
import java.net.URL
import kotlinx.coroutines.runBlocking

/** tus-java-client URL store that keeps the upload URL in the stored [UploadIntent] of [id]. */
internal class EngineUrlStore(
    private val engine: TusTransferEngine,
    private val id: String,
) : TusURLStore {
    /**
     * The fingerprint is ignored. Lookup goes by id, so only one upload URL exists per intent.
     */
    override fun get(fingerprint: String): URL? = runBlocking { engine.store.get(id)?.uploadUrl?.let(::URL) }
    override fun set(fingerprint: String, url: URL): Unit = runBlocking {
        // Runs before the URL is persisted. Stopping here leaves the upload created but its URL
        // unsaved.
        engine.checkpoint("created-before-url", 0)
        // Throws if no intent is stored for id.
        engine.store.save(engine.store.get(id)!!.copy(uploadUrl = url.toString()))
    }
    override fun remove(fingerprint: String) = Unit
}
