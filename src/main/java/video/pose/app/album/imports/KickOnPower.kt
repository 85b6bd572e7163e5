package video.pose.app.album.imports

import kotlinx.coroutines.flow.FlowCollector

/**
 * Without power the power-work flag is cleared. With power the engine is
 * kicked and, when an unfinished row converts next, the service is requested
 * again; failures of either step are ignored.
 */
internal class KickOnPower(private val engine: ImportEngine) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            engine.powerWorkAsked.set(false)
            return
        }
        engine.kick()
        // A failed lookup counts as nothing waiting, so no service request follows.
        val waiting = runCatching {
            engine.dao.unfinished(engine.owner).any { engine.convertsNext(it) }
        }.getOrDefault(false)
        // A failed service request is dropped; the kick above has already run.
        if (waiting) runCatching { engine.requestService() }
    }
}
