package video.pose.app.ui.album

import video.pose.app.album.SceneItem
import video.pose.app.album.SceneMode
import video.pose.app.album.WatchAnchor
import video.pose.app.album.WatchPicture
import video.pose.app.album.WatchScene
import video.pose.app.ui.album.compare.CompareMapping
import video.pose.app.ui.album.compare.CompareView

/**
 * The compare scene mapping contract: turns a comparison's sources, view and per-pane mappings
 * into a watch scene, or a tagged reason why none is built. The publish gate ([publishable]) is
 * the same predicate [build] applies first.
 */
object CompareSceneContract {
    /** Re-check cadence, 15 s. */
    const val RETRY_MS: Long = 15_000L

    /** A real comparison (2–4 sources) whose every source has a
     *  [CompareSource.watchReference]. */
    fun publishable(sources: List<CompareSource>): Boolean =
        sources.size in 2..4 &&
            sources.all { it.watchReference != null }

    /** The scene [build] decides, or null when it skipped. */
    fun scene(
        sources: List<CompareSource>,
        view: CompareView,
        mappings: List<CompareMapping?>,
        atMs: Long,
        picture: WatchPicture = WatchPicture.PLAIN,
    ): WatchScene? = (build(sources, view, mappings, atMs, picture) as? Built.Scene)?.scene

    /** The decided scene OR the reason no scene was built. */
    sealed interface Built {
        data class Scene(val scene: WatchScene) : Built

        data class Skipped(val reason: String) : Built
    }

    fun build(
        sources: List<CompareSource>,
        view: CompareView,
        mappings: List<CompareMapping?>,
        atMs: Long,
        picture: WatchPicture = WatchPicture.PLAIN,
    ): Built {
        // Each rejection gets its own reason so a skipped scene shows which gate rejected it.
        if (sources.size !in 2..4) {
            return Built.Skipped("count")
        }
        if (sources.any { it.watchReference == null }) return Built.Skipped("local_only")
        // Offsets and mappings are index-aligned with sources, one per pane.
        if (view.offsetsUs.size != sources.size || mappings.size != sources.size) {
            return Built.Skipped("panes")
        }
        // A focus outside the panes is a tagged skip, never a thrown precondition.
        if (view.focus !in sources.indices) {
            return Built.Skipped("focus")
        }
        // A return inside mapIndexed leaves build, so the first failing pane decides the reason.
        val items =
            sources.mapIndexed { index, source ->
                val reference = source.watchReference ?: return Built.Skipped("local_only")
                val mapping = mappings[index] ?: return Built.Skipped("mapping pane=$index")
                val cameraId =
                    when (source) {
                        is CompareSource.Run -> source.cameraId
                        is CompareSource.Demo -> source.entry.cameraId
                        is CompareSource.DemoRef -> source.ref.cameraId
                        is CompareSource.Archived -> return Built.Skipped("local_only")
                    }
                val streamId = mapping.streamId ?: return Built.Skipped("stream pane=$index")
                // A mapping without a source timestamp is skipped, not dropped from the scene.
                val sourcePtsUs = mapping.sourcePtsUs ?: return Built.Skipped("source_pts pane=$index")
                SceneItem(
                    reference,
                    WatchAnchor(cameraId, streamId, sourcePtsUs, view.playing, view.speed, atMs),
                    view.offsetsUs[index],
                )
            }
        val scene = WatchScene(SceneMode.COMPARE, items, view.focus, view.positionUs, picture)
        // The scene's own validity check runs last, so a scene that passes every gate above can
        // still be skipped as "invalid".
        return if (scene.valid) Built.Scene(scene) else Built.Skipped("invalid")
    }
}
