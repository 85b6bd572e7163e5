package video.pose.app.calls

import java.util.concurrent.CancellationException
import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import video.pose.app.album.ExportFrames
import video.pose.app.album.OwnLocalAlbumExport

/** Deletes the calls, then forgets their replays; a failure to forget is ignored. */
internal suspend fun deleteCallsAndReplays(
    history: CallHistoryStore,
    spans: CallSpansStore,
    replays: CallReplayCache,
    group: String,
    callIds: List<String>,
): RecordingResult {
    val result = history.deleteCalls(group, callIds, spans)
    // Replays are forgotten only after deletion reports DONE.
    if (result != RecordingResult.DONE) return result
    try {
        replays.forget(callIds)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        // The calls are already deleted; a failed replay cleanup does not change the result.
    }
    return result
}

/**
 * The Android call stack wired together as one value: remote, stores,
 * controller, captions and notifier. The controller must exist before the
 * captions controller can observe its session.
 */
class CallsParts(
    app: Application,
    baseUrl: String,
    credential: () -> String,
    scope: CoroutineScope,
    appInFront: () -> Boolean,
    /** A group's display name, or null when unknown. */
    groupName: (String) -> String?,
    /** The device's own display name; empty when unknown. */
    displayName: () -> String = { "" },
    /** True when this device is a member of the given group. */
    val memberOfNamed: suspend (String) -> Boolean = { false },
    /** Application-supplied surfaces for the call UI. */
    val host: CallHost,
    captionPrefs: CallCaptionPrefs,
    captionLang: () -> String,
    /** Emits when the caption language changes. */
    captionLangChanges: Flow<String> = emptyFlow(),
    /** Handed to [CallSpansStore] as its change callback. */
    onSpansChanged: () -> Unit = {},
    /** Supplies the album export capability, or null when there is none. */
    val exports: (() -> Pair<ExportFrames, OwnLocalAlbumExport>?) = { null },
    /** The transcript language for call spans, or null. */
    val spanTranscriptLang: (() -> String?) = { null },
    /** Keys the replay cache to the active account. */
    accountId: (() -> String?) = { null },
    /** True while recording. */
    val recording: () -> Boolean = { false },
) {
    private val appContext = app

    val defaultName: () -> String = displayName

    val remote: CallsRemote = HttpCalls(baseUrl, credential)
    val store = CallsStore(remote, scope)
    val prefs = NotifyPrefsStore(remote, scope)
    val history = CallHistoryStore(remote, scope)
    val spans = CallSpansStore(remote, scope, onSpansChanged = onSpansChanged)
    val links = CallLinkStore(remote, scope)
    // The cache lives under noBackupFilesDir, which Android excludes from automatic backup.
    val replays = CallReplayCache(
        File(app.noBackupFilesDir, "call-replays"), accountId, scope,
    )
    val controller = CallController(
        remote, store, host, scope,
        groupName = { groupName(it) ?: it },
        displayName = displayName,
        trace = { Log.i("PoseCalls", it) },
        cameraStripPrefs = DeviceCallCameraStripPrefs(app),
    )

    /** Deletes call history and the locally cached replays together. */
    suspend fun deleteCalls(group: String, callIds: List<String>): RecordingResult =
        deleteCallsAndReplays(history, spans, replays, group, callIds)

    val captions = CallCaptionsController(
        controller.session, host, remote, scope, captionPrefs, captionLang,
        langChanges = captionLangChanges,
    )

    // The ack is launched in scope, so the notifier's callback returns without waiting on the
    // network.
    val notifier = CallNotifier(
        app, host, appInFront,
        ackFor = { call, ring, delivery, blocked ->
            scope.launch { remote.ringAck(call, ring, delivery, blocked) }
        },
        activeCallId = { controller.session.value?.callId },
        groupName = groupName,
    )

    init {
        // Each session change re-posts or cancels the ongoing notification. A null session cancels
        // it.
        scope.launch { controller.session.collect { postOngoing(it) } }
        scope.launch { controller.events.collect { onEvent(it) } }
        store.onChange { notifier.onState(it) }
        // Inbox changes also refresh call history and spans.
        store.onChange { history.refreshAll(); spans.refreshAll() }
        // Actions from the in-call notification.
        CallActions.generation = { controller.session.value?.generation }
        // Actions other than these four are ignored. Mute flips the current mic state and does
        // nothing without a session.
        CallActions.handler = { action, callId ->
            when (action) {
                "video.pose.app.action.CALL_HANGUP" -> controller.leave()
                "video.pose.app.action.CALL_STOP_SHARE" -> CallActions.stopShare?.invoke()
                "video.pose.app.action.CALL_DECLINE" -> {
                    store.state.value.byId(callId.orEmpty())
                        ?.let { controller.decline(it) }
                }
                "video.pose.app.action.CALL_MUTE" -> controller.session.value
                    ?.let { controller.setMic(!it.micOn) }
                else -> Unit
            }
        }
    }

    // Each branch is wrapped in runCatching so that a failed activity start cannot throw out of
    // the events collector and end it.
    private fun onEvent(event: CallEvent) {
        when (event) {
            is CallEvent.OpenCallScreen -> runCatching {
                appContext.startActivity(
                    CallActivity.intent(appContext, event.generation, event.cameraOn, event.returnToAppSeq)
                )
            }
            is CallEvent.ReturnToCall -> runCatching {
                // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
                // When the package has no launch intent, nothing starts.
                appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
                    ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { appContext.startActivity(it) }
            }
            is CallEvent.ShareLink -> runCatching {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, event.url)
                // The chooser is started from the application context too, so it needs the same
                // NEW_TASK flag.
                appContext.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            else -> Unit
        }
    }

    // Posts the ongoing-call notification while a call is connected and
    // notifications are allowed; cancels it when the call is not connected.
    private fun postOngoing(session: CallSession?): Result<Unit> = runCatching {
        // Any failure is returned as a Result and not thrown, which keeps the session collector
        // alive.
        val nm = NotificationManagerCompat.from(appContext)
        if (session != null && session.phase == SessionPhase.CONNECTED) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the
            // notifications-enabled switch is the only check.
            if (nm.areNotificationsEnabled() &&
                (Build.VERSION.SDK_INT < 33 ||
                    ContextCompat.checkSelfPermission(
                        appContext, Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED)
            ) {
                // The same id is used for posting and cancelling, so a later cancel replaces or
                // removes exactly this notification. Both literals must stay equal.
                CallNotifier.safeNotify(
                    appContext, 7099999,
                    CallNotifier.ongoing(appContext, session)
                )
            }
        } else {
            nm.cancel(7099999)
        }
    }
}
