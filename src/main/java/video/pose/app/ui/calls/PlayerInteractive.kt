package video.pose.app.ui.calls

import androidx.compose.runtime.compositionLocalOf

/** Whether the player in this composition takes input and renders; true unless provided. */
val localPlayerInteractive = compositionLocalOf { true }
