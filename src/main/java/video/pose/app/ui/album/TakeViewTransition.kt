package video.pose.app.ui.album

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

/**
 * Calls onStart when [active] turns on, and onEnd once when it turns off
 * after having been on.
 */
@Composable
fun TakeViewTransition(active: Boolean, onStart: () -> Unit, onEnd: () -> Unit) {
    var wasRecording by remember { mutableStateOf(false) }
    // rememberUpdatedState lets the running effect call the latest callbacks without restarting
    // when they change.
    val start by rememberUpdatedState(onStart)
    val end by rememberUpdatedState(onEnd)
    LaunchedEffect(active) {
        // The effect reruns only when active changes, and starting with active false calls
        // nothing.
        if (active) { wasRecording = true; start() }
        else if (wasRecording) { wasRecording = false; end() }
    }
}

/**
 * When interactive, Back finishes a recording, exits playback, or otherwise
 * leaves if no tool is open and the view is neither embedded nor maximized.
 */
@Composable
fun PlayerVoiceoverBackHandlers(
    interactive: Boolean,
    embedded: Boolean,
    maximized: Boolean,
    recording: Boolean,
    playing: Boolean,
    tool: ReviewTool,
    leave: () -> Unit,
    finish: () -> Unit,
    exit: () -> Unit,
) {
    // Recording and playback take Back even when embedded or maximized, and recording wins over
    // playing.
    BackHandler(enabled = interactive && (recording || playing || (!embedded && !maximized && tool == ReviewTool.NONE)), onBack = {
        when { recording -> finish(); playing -> exit(); else -> leave() }
    })
}
