package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult

// A disposal with nothing to release.
internal object EmptyDisposer : DisposableEffectResult {
        /**
         * The body is empty because nothing was acquired, so nothing needs undoing.
         */
        override fun dispose() {}
    }
