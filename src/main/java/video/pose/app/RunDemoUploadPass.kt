package video.pose.app

import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.demos.DemoUploadsEngine

/** Runs one demo-upload pass, swallowing any failure. */
internal suspend fun runDemoUploadPass(engine: DemoUploadsEngine, scope: CoroutineScope) {
    // The scope only becomes the receiver; the pass runs inline, not launched.
    scope.run { runCatching { engine.pass() } }
}
