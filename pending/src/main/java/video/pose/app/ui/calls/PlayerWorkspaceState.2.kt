package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.ui.Screen
import video.pose.app.ui.album.CompareSavedSelection

/**
 * Navigation/selection state that must survive Activity recreation. The compare selections are saved
 * through [CompareSavedSelection]'s saver; everything else uses the default saveable handling.
 */
@Composable
fun rememberPlayerWorkspace(initialScreen: Screen = Screen.HOME): PlayerWorkspaceState {
    val screenHolder = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(initialScreen) }
    val callArgsHolder = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf<CallArgs?>(null) }
    val callOriginHolder = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(Screen.HOME) }
    val compareSelectionsHolder = androidx.compose.runtime.saveable.rememberSaveable(
        stateSaver = CompareSavedSelection.saver,
    ) { mutableStateOf(emptyList()) }
    val compareOriginHolder = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf<String?>(null) }
    val compareOriginContextHolder = androidx.compose.runtime.saveable.rememberSaveable {
        mutableStateOf<video.pose.app.album.AlbumEntryContext?>(null)
    }
    // Keyless remember builds the state once. rememberSaveable returns the same holder objects on
    // recomposition, so the restored values still reach it.
    return remember {
        PlayerWorkspaceState(
            screenHolder = screenHolder,
            callArgsHolder = callArgsHolder,
            callOriginHolder = callOriginHolder,
            compareSelectionsHolder = compareSelectionsHolder,
            compareOriginHolder = compareOriginHolder,
            compareOriginContextHolder = compareOriginContextHolder,
        )
    }
}

/**
 * Gives the call its own browser over [base], backed by a child scope of the composition scope. The child
 * scope is recreated whenever [base] changes and is cancelled when it leaves composition.
 */
@Composable
fun rememberCallDemoSource(base: DemoClipSource?): DemoClipSource? {
    val parentScope = androidx.compose.runtime.rememberCoroutineScope()
    // Each new base gets a fresh scope. Its SupervisorJob is a child of the composition Job, so
    // leaving composition cancels it. A failing browser task does not cancel its sibling tasks or
    // the composition scope.
    val imageScope = remember(base) {
        kotlinx.coroutines.CoroutineScope(parentScope.coroutineContext + kotlinx.coroutines.SupervisorJob(parentScope.coroutineContext[kotlinx.coroutines.Job]))
    }
    // Keyed on the scope, so a base change disposes the old effect and cancels the previous
    // browser's work before the new one runs.
    DisposableEffect(imageScope) {
        onDispose { imageScope.coroutineContext[kotlinx.coroutines.Job]?.cancel() }
    }
    // Keyed on both, so a new browser is always bound to the current scope. A null base yields
    // null.
    return remember(base, imageScope) { base?.browser(imageScope)?.also { it.setStreamWhenMissing(true) } }
}
