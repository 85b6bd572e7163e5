package video.pose.app.ui.calls

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import video.pose.app.calls.CallController
import video.pose.app.ui.t

/**
 * Keeps the controller told whether the app is in the foreground for as long as the effect lives.
 */
private fun DisposableEffectScope.observeLifecycle(lifecycle: Lifecycle, controller: CallController): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, _ ->
        controller.setAppVisible(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    lifecycle.addObserver(observer)
    // Reports the current state right away instead of waiting for the next lifecycle event.
    controller.setAppVisible(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    return onDispose {
        lifecycle.removeObserver(observer)
        // Once the effect leaves, the app counts as not visible, so the controller never keeps a
        // stale foreground flag.
        controller.setAppVisible(false)
    }
}

/**
 * Finishes the pending request once the microphone permission answer arrives. A denial still goes
 * ahead without the mic and tells the person where to turn it on.
 */
private fun onMicPermissionResult(
    go: (Wanted, Boolean) -> Unit,
    context: Context,
    wantedState: MutableState<Wanted?>,
    granted: Boolean,
) {
    val w = wantedState.value
    // Cleared before starting, so a later permission result cannot start the same request a second
    // time.
    wantedState.value = null
    // With no pending request, the answer is ignored.
    if (w != null) {
        if (granted) {
            go(w, true)
        } else {
            go(w, false)
            Toast.makeText(
                context,
                t(
                    "Microphone is off \u00b7 allow it in system settings",
                    "\u9ea6\u514b\u98ce\u672a\u5f00\u542f \u00b7 \u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8",
                ),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}

/**
 * Starts what was asked for, first asking for the microphone when it is needed and not yet held.
 * A link that does not want the mic goes ahead without it.
 */
private fun requestMic(
    go: (Wanted, Boolean) -> Unit,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    wantedState: MutableState<Wanted?>,
    w: Wanted,
) {
    // A link that declined the mic starts without it even when the permission is already held.
    if (w is Wanted.Link && !w.mic) {
        go(w, false)
    } else if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
        go(w, true)
    } else {
        // Stored before launching so the result handler can find what to start.
        wantedState.value = w
        launcher.launch("android.permission.RECORD_AUDIO")
    }
}

/**
 * Closes the lobby sheet and joins the link with the devices the person chose.
 */
private fun confirmPreJoin(
    starter: CallStarter,
    p: PreJoinRequest,
    preJoinState: MutableState<PreJoinRequest?>,
    name: String,
    mic: Boolean,
    cam: Boolean,
) {
    preJoinState.value = null
    starter.startLink(p.token, name, mic, cam)
}

/**
 * Turns the camera on once granted. A denial is reported only when the person asked for the camera
 * themselves, not when it was requested on joining.
 */
private fun onCameraPermissionResult(
    controller: CallController,
    context: Context,
    askedOnJoinState: MutableState<Boolean>,
    granted: Boolean,
) {
    // Read and reset together so the quiet flag covers only this one answer, and a later manual
    // request reports a denial again.
    val quiet = askedOnJoinState.value
    askedOnJoinState.value = false
    if (granted) {
        controller.setCamera(true)
    } else if (!quiet) {
        cameraDenied(context)
    }
}

/**
 * Turns the camera on, asking for the permission first when it is not yet held.
 */
private fun requestCamera(
    context: Context,
    controller: CallController,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    askedOnJoinState: MutableState<Boolean>,
    onJoin: Boolean,
) {
    if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
        controller.setCamera(true)
    } else {
        // Tells the result handler whether to stay silent on a denial.
        askedOnJoinState.value = onJoin
        cameraPermission.launch("android.permission.CAMERA")
    }
}
