package video.pose.app.lab.aware

import kotlinx.coroutines.coroutineScope

/** Runs [block] in its own coroutine scope and returns its result. */
internal suspend fun <T> bounded(block: suspend () -> T): T = coroutineScope { block() }
