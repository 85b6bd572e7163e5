package video.pose.app.ui.calls

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.app.ActivityCompat
import video.pose.app.calls.CallController
import video.pose.app.calls.CallIntents
import video.pose.app.calls.CallSession
import video.pose.app.calls.CallsParts
import video.pose.app.calls.PendingCallEntry
import video.pose.app.calls.ToastKey
import video.pose.app.ui.t

private fun inCallActions(
    parts: CallsParts,
    s: CallSession,
    onInvite: (String) -> Unit,
    context: Context,
): InCallActions {
    val c = parts.controller
    return InCallActions(
        onLeave = c::leave,
        onMinimize = { c.minimize(canvas = true) },
        setMic = c::setMic,
        toggleRecording = c::toggleRecording,
        stillHere = c::stillHere,
        onInvite = { onInvite(s.group) },
        openSettings = { openAppSettings(context) },
        reconnectNow = c::reconnectNow,
        dataSaver = c.dataSaver,
        setDataSaver = c::setDataSaver,
    )
}

/** Opens the app settings when the camera permission can no longer be asked for:
 *  no activity is reachable from [context], or no rationale would be shown. */
internal fun cameraDenied(context: Context) {
    // Walks the ContextWrapper chain, because a Compose context may wrap the Activity; the walk
    // stops at the first context that is not a wrapper.
    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()
    // After a denial, a false rationale means the system will no longer show the prompt, so the
    // settings page is the only way left to grant the camera.
    val permanent = activity == null ||
        !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
    if (permanent) openAppSettings(context)
}

/** Opens this app's details page in the system settings in a new task; failures are ignored. */
private fun openAppSettings(context: Context) {
    runCatching {
        // NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Handles the current pending call entry and consumes it afterwards: a join starts the call,
 *  open restores the minimized call, a link is resolved, and a ring is only consumed. */
@Composable
private fun PendingEntryEffect(
    starter: CallStarter,
    parts: CallsParts,
    onPreJoin: (PreJoinRequest) -> Unit,
) {
    val entry by CallIntents.pending.collectAsState()
    LaunchedEffect(entry) {
        val e = entry ?: return@LaunchedEffect
        when (e) {
            is PendingCallEntry.Join -> starter.start(e.group, e.generation, false)
            PendingCallEntry.Open -> parts.controller.minimize(canvas = false)
            is PendingCallEntry.Link -> openLink(e.token, starter, parts, onPreJoin)
            is PendingCallEntry.Ring -> {}
        }
        // The entry is consumed only after its handler returns; if a newer entry arrives first,
        // this effect is cancelled and the newer one is handled instead.
        CallIntents.consume(e)
    }
}

/** Collects the controller's events and opens the watch video door when requested. */
@Composable
private fun CallEventEffects(
    controller: CallController,
    context: Context,
    watch: CallWatchHost,
    onCameraWanted: (Boolean) -> Unit,
) {
    // Opens the video door once the watch is up and the controller holds a pending present request.
    val events = controller.events
    val live = watch.available || watch.presenting
    LaunchedEffect(controller, live) {
        // The live check comes first, so the present request is not taken while the watch is down;
        // keying on live retries it once the watch comes up.
        if (live && controller.takePresentVideo()) watch.openVideoDoor()
    }
    LaunchedEffect(events) {
        events.collect(callEventCollector(context, watch, controller, onCameraWanted))
    }
}

/**
 * An exhaustive when, so a new ToastKey fails to compile until it gets a text here.
 */
internal fun toastText(key: ToastKey): String = when (key) {
    ToastKey.BLOCKED_RECORDING -> t("Can't call while recording", "录制中无法通话")
    ToastKey.REMOTE_REC_LEFT -> t("Camera started recording · left the call", "相机开始录制，已离开通话")
    ToastKey.FULL -> t("The call is full", "通话人数已满")
    ToastKey.ENDED -> t("The call has ended", "通话已结束")
    ToastKey.MOVED_ELSEWHERE -> t("Answered on another device", "已在另一设备接听")
    ToastKey.LINK_INVALID -> t("This link is no longer valid", "此链接已失效")
    ToastKey.REC_STARTED -> t("Recording started", "开始了录制")
    ToastKey.REC_STOPPED -> t("Recording stopped", "停止了录制")
    ToastKey.FAILED -> t("Couldn't connect", "无法连接")
}
