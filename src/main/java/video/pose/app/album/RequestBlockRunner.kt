package video.pose.app.album

import kotlinx.coroutines.CoroutineScope

/** Runs a request-scoped suspend block, ignoring the scope. */
internal suspend inline fun CoroutineScope.runRequestBlock(crossinline block: suspend () -> Any?): Any? =
  block()
