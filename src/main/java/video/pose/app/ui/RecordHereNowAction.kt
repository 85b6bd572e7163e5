/*
 * Starts a recording ride from this device. With local screen capture off it just begins the ride;
 * otherwise it collects missing runtime permissions, checks the overlay permission needed for the
 * camera bubble, prewarms screen capture while screen-capture consent is requested, then arms the
 * recorder and begins a screen run bound to it. The generation captured at construction is
 * compared with host.preparationGeneration after each suspending step, so a newer preparation
 * makes this attempt stop quietly. The warmup job is published in host.warming and cancelled when
 * consent is refused or the attempt is superseded.
 */
package video.pose.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import video.pose.app.album.ClipKey
import video.pose.app.album.TrimKey
import video.pose.app.media.ScreenAudioMode
import video.pose.app.media.ScreenAudioPreferences
import video.pose.app.media.ScreenCameraOverlay
import video.pose.app.media.ScreenConsent
import video.pose.app.rider.RiderControl

class RecordHereNowAction(
    private val host: RecordModeHost,
    private val rider: RiderControl,
    private val generation: Long,
    private val self: String,
) {
    suspend operator fun invoke() {
        if (!host.settings.localScreen.value) {
            // Begin the ride unless a running screen capture refused to cancel.
            if (host.graph.existingCaptureController()?.screen?.cancel() != false) {
                rider.begin()
            }
            return
        }

        val controller = host.graph.existingCaptureController()
        val screen = controller?.screen
        // Sound is only included when a controller exists and reports it enabled.
        val includeSound = controller?.recordingSoundEnabled() == true
        val soundMode = if (includeSound) {
            ScreenAudioPreferences(host.graph.app).mode
        } else {
            ScreenAudioMode.SILENT
        }

        // Only permissions not yet granted are requested; the array may be empty.
        val permissions = buildList {
            if (host.settings.localScreenCamera.value) add(Manifest.permission.CAMERA)
            if (soundMode != ScreenAudioMode.SILENT) add(Manifest.permission.RECORD_AUDIO)
        }
            .filter {
                ContextCompat.checkSelfPermission(host.graph.app, it) != PackageManager.PERMISSION_GRANTED
            }
            .toTypedArray()
        ScreenConsent.requestPermissions(permissions)
        // Requesting permissions suspends, so a newer preparation may have started meanwhile.
        if (generation != host.preparationGeneration) return
        // The camera grant is read again because the user may have denied it in the dialog.
        if (
            host.settings.localScreenCamera.value &&
            ContextCompat.checkSelfPermission(host.graph.app, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            screen?.outcome?.value = t("Recording did not start", "未开始录制")
            return
        }
        if (host.settings.localScreenCamera.value && !ScreenCameraOverlay.allowed(host.graph.app)) {
            screen?.outcome?.value = t(
                "Allow Pose Video to appear on top, then tap REC.",
                "请允许 Pose Video 显示在其他应用上层，然后点 REC。",
            )
            // Open the system screen where the overlay permission is granted.
            runCatching {
                host.graph.app.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${host.graph.app.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return
        }

        val landscape = host.graph.app.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        // Warmup runs alongside the consent request so capture setup overlaps the user's answer.
        val warmup = host.scope.launch {
            prewarmScreenCapture(screen, host, landscape)
        }.also { host.warming = it }
        val permission = try {
            ScreenConsent.request()
        } catch (error: Throwable) {
            // If consent throws, warmup is cancelled only when this attempt is already superseded.
            if (generation != host.preparationGeneration) warmup.cancel()
            throw error
        }
        if (generation != host.preparationGeneration) {
            warmup.cancel()
            return
        }
        val sessionId = rider.view.value.sessionId
        // A null result means screen-capture consent was not given.
        if (permission == null) {
            warmup.cancel()
            screen?.outcome?.value = t("Recording did not start", "未开始录制")
            return
        }
        // With no screen or no session the attempt ends here without cancelling the warmup.
        if (screen == null || sessionId == null) return
        // The preparing message appears only when consent finished before warmup did.
        if (!warmup.isCompleted) screen.outcome.value = t("Preparing…", "正在准备…")
        warmup.join()
        if (generation != host.preparationGeneration) return

        try {
            // front is true for any facing value other than "back".
            val lease = screen.arm(
                session = sessionId,
                data = permission,
                quality = host.settings.screenQuality.value,
                landscape = landscape,
                front = host.settings.cameraFacing.value != "back",
                bubble = host.settings.localScreenCamera.value,
                recordSound = includeSound,
            )
            // The callback binds the armed lease to the new run; the completion handler calls
            // beginFinished whether beginning succeeded, failed or was cancelled.
            val beginning = rider.beginScreen { run ->
                screen.bind(lease, run)
            }.apply {
                invokeOnCompletion { screen.beginFinished(lease) }
            }
            beginning.join()
            // The clip's trim identity is pinned to this camera, and any failure is ignored.
            rider.view.value.run?.let { run ->
                runCatching {
                    host.graph.clipTrims().pinScreenIdentity(
                        TrimKey(
                            clip = ClipKey(run.sessionId, run.runId),
                            cameraId = self,
                        ),
                    )
                }
            }
            // If no run became active, the armed lease is released.
            if (!rider.view.value.runActive) screen.cancel(lease)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            screen.cancel()
            screen.outcome.value = t(
                "Could not start screen recording. Try again.",
                "无法开始屏幕录制，请重试。",
            )
        }
    }
}
