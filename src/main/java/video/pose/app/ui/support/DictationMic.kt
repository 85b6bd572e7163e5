package video.pose.app.ui.support

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import video.pose.app.support.DictationController
import video.pose.app.support.DictationNotice
import video.pose.app.support.DictationPhase
import video.pose.app.support.DictationPress
import video.pose.app.ui.theme.Pose

/** Test tag for the dictation mic affordance. */
const val DICTATION_MIC_TAG = "dictation-mic"

/** The user-facing line for a dictation notice, or null when there is none. */
fun DictationNotice?.line(): String? = when (this) {
    // With no notice there is no line to show.
    null -> null
    DictationNotice.PERMISSION -> SupportCopy.micOff()
    DictationNotice.TOO_MANY -> SupportCopy.micTooMany()
    DictationNotice.TOO_LONG -> SupportCopy.micTooLong()
    DictationNotice.UNHEARD -> SupportCopy.micUnheard()
    DictationNotice.FAILED -> SupportCopy.micFailed()
}

/**
 * The mic affordance for dictation.
 * **Push-and-hold AND tap-to-toggle** - hold records, release sends;
 * a short quick tap starts, the next quick tap stops & sends - on the
 * same control.
 *
 * The permission prompt is fired from the press handler (a gesture or
 * a semantics click), never from a composition effect.
 */
@Composable
fun DictationMic(dictation: DictationController) {
    val state by dictation.state.collectAsState()
    val context = LocalContext.current
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (!granted) dictation.permissionDenied() }

    // Cancel dictation when the app stops or the mic leaves composition.
    val current = rememberUpdatedState(dictation)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, dictation) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) current.value.cancel()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving composition, or changing the controller or lifecycle, also cancels
            // dictation.
            dictation.cancel()
        }
    }

    // Recording switches the background, the label and the icon tint together.
    val recording = state.phase == DictationPhase.RECORDING
    val press: () -> Unit = remember(dictation, context) {
        {
            // The permission request is launched only when the controller reports it is needed,
            // and only from this press handler.
            if (dictation.press() == DictationPress.NEEDS_PERMISSION) {
                permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
    val label = if (recording) SupportCopy.micStop() else SupportCopy.mic()
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(if (recording) Pose.recordDot else Pose.surface)
            .alpha(if (state.phase == DictationPhase.TRANSCRIBING) 0.4f else 1f)
            .testTag(DICTATION_MIC_TAG)
            // Hold and tap on one control: a press starts, lifting the
            // finger releases. Cancellation (scroll-steal, leaving
            // composition) discards.
            .pointerInput(dictation) {
                awaitEachGesture {
                    awaitFirstDown()
                    // The press fires on the down event, so holding starts recording at once
                    // without waiting for the finger to lift.
                    press()
                    // A null from waitForUpOrCancellation means the gesture was cancelled, for
                    // example when a parent scroll consumed the pointer, so the take is discarded
                    // rather than sent.
                    if (waitForUpOrCancellation() == null) dictation.cancel()
                    else dictation.release()
                }
            }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                contentDescription = label
                onClick(
                    label = label,
                ) { press(); dictation.release(); true }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Rounded.Mic,
            contentDescription = null, // the Box's a11y carries the label
            modifier = Modifier.size(22.dp),
            tint = if (recording) Pose.onPrimary else Pose.textSecondary,
        )
    }
}
