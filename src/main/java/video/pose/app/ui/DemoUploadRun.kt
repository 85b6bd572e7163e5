package video.pose.app.ui

import androidx.compose.runtime.State

import video.pose.app.AppGraph

// Runs one demo upload pass for the entry device, if there is one; failures are ignored.
suspend fun demoUploadRun(graph: AppGraph, entryDeviceState: State<String?>) {
    val owner = entryDeviceState.value ?: return
    val engine = graph.demoUploads(owner) ?: return
    // runCatching swallows any exception from pass, so a failed pass ends quietly.
    runCatching { engine.pass() }
}
