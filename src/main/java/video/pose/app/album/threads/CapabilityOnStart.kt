package video.pose.app.album.threads

import kotlinx.coroutines.flow.FlowCollector

/** Emits once on start, so downstream evaluates immediately instead of waiting for the
 *  first upstream emission. */
private fun capabilityOnStart(): suspend FlowCollector<Any>.() -> Unit = { emit(Unit) }
