package video.pose.app.ui.album

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Swallows every pointer event so touches never reach what lies beneath the stage.
private val FaceStagePointerInput: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // Runs until the pointer input coroutine is cancelled; consuming every change keeps
        // gestures from reaching lower layers.
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}
