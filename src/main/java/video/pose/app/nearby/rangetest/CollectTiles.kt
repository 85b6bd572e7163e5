/*
 * Mirrors each tile value a run emits into the controller's tiles state until collection ends.
 */
package video.pose.app.nearby.rangetest

class CollectTiles(private val started: RangeTestController.RangeRun, private val controller: RangeTestController) {
    suspend fun collect() {
        started.tiles.collect { controller._tiles.value = it }
    }
}
