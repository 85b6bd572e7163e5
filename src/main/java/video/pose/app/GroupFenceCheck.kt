package video.pose.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// True only when a group fence with the given name exists; false when nothing is mounted or the lookup fails.
internal class GroupFenceCheck(private val graph: AppGraph) : suspend (String) -> Boolean {
    override suspend fun invoke(name: String) = runCatching {
        // A missing mount yields null, which the final == true turns into false.
        val mount = graph.mounted ?: return@runCatching null
        val fences = withContext(Dispatchers.IO) {
            GroupFencesReader(mount).load()
        }
        // Names must match exactly, including case.
        fences.any { it.name == name }
    }.getOrNull() == true
}
