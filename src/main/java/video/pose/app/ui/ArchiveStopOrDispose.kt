package video.pose.app.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import video.pose.app.AppGraph
import video.pose.app.ui.archive.ArchiveBrowserModel

// The Archive screen's lifecycle hook: on stop or dispose the model is deactivated and
// any archived voice playback is stopped.
class ArchiveStopOrDispose(private val scope: LifecycleStartStopEffectScope, private val model: ArchiveBrowserModel, private val graph: AppGraph) : LifecycleStopOrDisposeEffectResult {
            /**
             * Runs both on lifecycle stop and on leaving composition. Backgrounding and leaving
             * the screen both deactivate the model and end playback.
             */
            override fun runStopOrDisposeEffect() {
                model.setActive(false)
                graph.stopArchivedVoice()
            }
        }
