package video.pose.app.ui.album

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

import java.util.concurrent.CancellationException

import video.pose.app.album.RunVoiceovers
import video.pose.app.media.FaceCaptureFactory
import video.pose.app.media.VoiceoverLifetime
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.t

/** Owns live-face permission, the rising capture edge, and card-scoped review playback. */
@Composable
internal fun rememberVoiceoverFace(
    recording: VoiceoverSession.Recording?,
    playing: VoicePlay?,
    session: VoiceoverSession?,
    store: RunVoiceovers,
    lifetime: VoiceoverLifetime?,
    tick: Long,
    elapsed: Long,
    watch: Boolean,
    notice: (String) -> Unit,
): VoiceoverFaceUi {
    val context = LocalContext.current
    val ui = remember { VoiceoverFaceUi(FacePreferences(context)) }
    val currentRecording by rememberUpdatedState(recording)
    var permissionFor by remember { mutableStateOf<VoiceoverSession.Recording?>(null) }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val asked = permissionFor
        // Cleared before the checks so each launch's result is used once.
        permissionFor = null
        // A permission result counts only for the same recording instance (by reference) that
        // asked and while the lifetime still admits it, so a late answer cannot turn on the camera
        // for a newer take.
        if (asked != null && asked === currentRecording && lifetime?.admits() == true) {
            if (granted) ui.requested = true
            else notice(t("Camera permission needed", "\u9700\u8981\u76f8\u673a\u6743\u9650"))
        }
    }
    val hasFront = remember { FaceCaptureFactory.hasFront(context) }
    val canSwitch = remember { FaceCaptureFactory.canSwitch(context) }
    ui.canSwitch = canSwitch
    // Real per-lens max zoom; an unknown lens falls back to 1x.
    val zoomMaxOf = remember { mapOf("front" to FaceCaptureFactory.zoomMax(context, "front"), "back" to FaceCaptureFactory.zoomMax(context, "back")) }
    ui.zoomMax = { l -> zoomMaxOf[l] ?: 1f }
    ui.available = session != null && faceButtonOffered(
        hasFront = hasFront,
        quarantined = session.faceAvailability.quarantined,
        watching = watch,
    )
    ui.toggle = {
        if (ui.requested) { ui.requested = false; recording?.faceOff(); ui.prefs.mode = "audio" }
        else {
            ui.recordMode = "pip"
            ui.prefs.mode = "face"
            // A face can only start once the take has begun and has not used its face yet.
            if (ui.available && recording != null && recording.tMs() > 0L && !recording.faceUsed && lifetime?.admits() == true) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) ui.requested = true else { permissionFor = recording; permission.launch(Manifest.permission.CAMERA) }
            }
        }
    }

    // On the capture's rising edge reset zoom and lens, and ask for the face camera unless audio was chosen.
    LaunchedEffect(recording, elapsed > 0L) {
        // The effect reruns only when recording changes or elapsed first goes above zero, so this
        // is the rising edge.
        if (recording == null) ui.requested = false
        ui.zoom = 1f
        ui.lens = ui.prefs.lens
        if (recording != null && elapsed > 0L && !recording.faceUsed && ui.prefs.mode != "audio") {
            ui.recordMode = "pip"
            if (ui.available && recording.tMs() > 0L && lifetime?.admits() == true) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) ui.requested = true else { permissionFor = recording; permission.launch(Manifest.permission.CAMERA) }
            }
        }
    }
    // Keyed on whole seconds, so faceEnded is polled about once per second rather than on every
    // elapsed change.
    LaunchedEffect(recording, elapsed / 1_000L) {
        if (recording?.faceEnded == true) ui.requested = false
    }

    // Review layout for the playing card: the stored choice, else the take's own mode.
    LaunchedEffect(playing?.key) { ui.layout = ui.prefs.layout ?: playing?.face?.mode ?: "pip" }
    // Decode the playing card's face take unless its layout is "video" or the face pipeline is quarantined.
    LaunchedEffect(playing?.key, playing?.generation, ui.layout != "video") {
        val play = playing ?: return@LaunchedEffect
        if (play.face == null || ui.layout == "video") return@LaunchedEffect
        if (session?.faceAvailability?.quarantined == true) return@LaunchedEffect
        if (lifetime?.check(play.generation) != true) return@LaunchedEffect
        val file = try {
            store.faceMedia(play.key)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled effect is not reported as missing face
            // media; other failures become null.
            throw e
        } catch (e: Exception) {
            null
        }
        if (file == null) { notice(t("Face video unavailable", "\u4eba\u50cf\u6682\u4e0d\u53ef\u7528")); return@LaunchedEffect }
        // Checked again after the load suspends, because the playing card's generation may have
        // moved on meanwhile.
        if (lifetime?.check(play.generation) != true) return@LaunchedEffect
        val owned = FacePlayback(context, file, session?.faceAvailability)
        // Playback becomes visible only if the lifetime accepts it for this generation.
        if (lifetime?.attach(play.generation, owned) == true) ui.playback = owned
    }
    // Keyed like the decode effect, so the previous playback is disposed whenever the card or the
    // video-only layout changes.
    DisposableEffect(playing?.key, ui.layout != "video") {
        onDispose { disposeVoiceoverFace(ui, lifetime) }
    }
    SideEffect {
        if (playing != null) {
            val face = playing.face
            if (face != null) {
                // With no playback yet, the card stays dimmed.
                ui.dim = ui.playback?.follow(
                    positionMs = tick,
                    interval = face,
                    audioPlaying = playing.audio.playing,
                ) ?: true
            }
        }
    }
    return ui
}
