/*
 * Forwards a needed amount to the graph's cache freeing and returns its Int.
 */
package video.pose.app

internal class RecordingRoomFreeCaches(private val graph: AppGraph) {
    suspend operator fun invoke(need: Long): Int = graph.freeCachesForRecording(need)
}
