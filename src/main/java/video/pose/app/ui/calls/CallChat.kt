package video.pose.app.ui.calls

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import video.pose.app.ui.theme.Pose

/**
 * The in-call chat surface, shown as a modal bottom sheet: half the screen height by default,
 * expanding to 86% when the keyboard opens or the grabber is pulled up; tapping the grabber
 * toggles the expansion.
 */
class CallChat(
    val group: String,
    val generation: Long,
    private val pane: () -> CallTranscript?,
) {
    var open by mutableStateOf(false)

    val transcript: CallTranscript?
        get() = pane()

    /** Pass the tab choice to the transcript, then open the sheet. */
    fun show(transcriptTab: Boolean = false) {
        // If the pane or its setShown is null, the tab choice is dropped, but the sheet still
        // opens.
        pane()?.setShown?.invoke(transcriptTab)
        open = true
    }

    @Composable
    fun sheet() {
        // While closed nothing is composed, so the remembered size state is discarded.
        if (!open) return
        var full by remember { mutableStateOf(false) }
        // Track the keyboard: opening it grows the sheet to 86% so the composer rises above the IME.
        val ime = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // Keyed on the keyboard flag, so this runs only when the keyboard opens or closes. Closing
        // the keyboard leaves the sheet expanded.
        LaunchedEffect(ime) { if (ime) full = true }
        val screen = LocalConfiguration.current.screenHeightDp.dp
        // For a 800 dp screen the sheet animates between 400 dp (half) and 688 dp (86%) over 300
        // ms.
        val sheetHeight by animateDpAsState(
            targetValue = if (full) screen * 0.86f else screen / 2,
            animationSpec = tween(durationMillis = 300),
            label = "chatSheet",
        )
        // Resetting full means the next show() opens at half height.
        fun dismiss() { open = false; full = false }
        // skipPartiallyExpanded keeps the sheet itself at one state; the two sizes come only from
        // the animated height below.
        ModalBottomSheet(
            onDismissRequest = ::dismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Pose.background,
            dragHandle = {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(24.dp)
                        // Pull up to expand.
                        .pointerInput(Unit) {
                            // Negative dragAmount means an upward drag, so only a pull up of more
                            // than 4 px expands the sheet. Dragging down never shrinks it; only a
                            // tap on the grabber toggles back to half height.
                            detectVerticalDragGestures { _, dragAmount ->
                                if (dragAmount < -4f) full = true
                            }
                        }
                        .clickable(role = Role.Button) { full = !full }
                        .semantics { contentDescription = "grabber" },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .size(width = 36.dp, height = 4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Pose.divider),
                    )
                }
            },
            // We pad the bottom for the nav bar ourselves (below).
            contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
        ) {
            // An anchored, explicit height that animates between the two sheet sizes.
            Box(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .height(sheetHeight),
                contentAlignment = Alignment.TopStart,
            ) {
                // The [Chat | Transcript] switch over the pane it shows, while the call has a transcript.
                val pane = transcript
                Column(Modifier.fillMaxSize()) {
                    if (pane != null) CallPaneHeader(pane)
                    if (pane?.shown == true) {
                        TranscriptList(pane.captions, Modifier.weight(1f).fillMaxWidth())
                    } else {
                        CallChatSlot(
                            group = group,
                            generation = generation,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}
