/*
 * Records one progress tick for an import stage. It logs each new 25-tick step once per id and
 * attempt, then writes the raw tick to the DAO, and any failure is absorbed silently.
 */
package video.pose.app.album.imports

import java.util.Locale

internal class ProgressJob(
    private val tick: Int,
    private val engine: ImportEngine,
    private val id: String,
    private val attempt: Int,
    private val stage: ImportStage,
) {
    suspend fun invoke() {
        runCatching {
            // Integer division buckets the ticks: 0–24 give 0, which is never logged, and 60 gives
            // 2, logged as 50%.
            val percent = tick / 25
            runCatching {
                val key = "$id/$attempt"
                val logged = engine.progressLogged[key]
                if ((logged == null) || (logged != percent)) {
                    (percent > 0).takeIf { it }?.also {
                        engine.progressLogged[key] = percent
                        engine.log("$id ${stage.key.lowercase(Locale.ROOT)} ${percent * 25}%")
                    }
                }
            }
            engine.dao.advanceProgress(engine.owner, id, attempt, stage.key, tick, engine.wallMs())
        }
    }
}
