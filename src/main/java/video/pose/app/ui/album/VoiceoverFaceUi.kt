/*
 * Holds the face-camera state for voiceover recording and review, and the composable that drives
 * it from permission, capture and playback. VoiceoverFaceUi keeps Compose state that its own
 * methods change. The composable also rewrites canSwitch, zoomMax, available and toggle on every
 * composition. The camera request is set either by toggle or by the capture's rising-edge effect,
 * always after a CAMERA permission check. For the playing card, the composable picks a layout,
 * decodes the face take and attaches a FacePlayback to the lifetime. disposeVoiceoverFace detaches
 * and releases that playback when the card key or the video-layout flag changes.
 */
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

/**
 * 讲解翻面 UI 的本机状态：镜头方向 / 录制双流布局（画中画↔分屏，可录制中换）/ 徽章位 / 片段布局 / 变焦。
 *
 * 镜头与徽章位的初值取自 prefs；选片段布局与徽章位时写回 prefs。录制双流布局只属本会话。
 */
class VoiceoverFaceUi(val prefs: FacePreferences) {

    /** 能否翻转镜头；由调用方设置，默认不能。*/
    var canSwitch: Boolean = false

    /**
     * Whether the face camera has been asked for in this recording; cleared by toggle, by a null
     * recording, or once the recording reports faceEnded.
     */
    var requested by mutableStateOf(false)
    /** 录制中的（现行）双流布局："pip" 或 "split"，录中可切（见 [recordLayout]）。*/
    var recordMode by mutableStateOf("pip")
    /** 片段布局；经 [choose] 设置时一并记入 prefs。*/
    var layout by mutableStateOf("pip")
    /** 徽章位：初值取自 [FacePreferences.corner]，经 [corner] 设置时一并记入 prefs。*/
    var corner by mutableStateOf(prefs.corner)
    /**
     * Set only after the lifetime accepts it via attach; cleared again by disposeVoiceoverFace.
     */
    var playback by mutableStateOf<FacePlayback?>(null)
    /**
     * Written on every composition while a card with a face take plays; true whenever there is no
     * playback to follow.
     */
    var dim by mutableStateOf(false)
    /**
     * Recomputed on each composition; false whenever there is no session.
     */
    var available by mutableStateOf(false)
    /** 当前录制镜头："front" / "back"——初值读 [FacePreferences.lens]。*/
    var lens by mutableStateOf(prefs.lens)

    /** 录制时当前镜头的数码变焦（1f 起，上限见 [zoomMax]；切镜头回到 1）。*/
    var zoom by mutableStateOf(1f)

    /** 某镜头的变焦上限；默认 1f，即不提供缩放。*/
    var zoomMax: (String) -> Float = { 1f }

    /** 调用方挂入的切换回调，默认什么也不做。*/
    var toggle: () -> Unit = {}

    /** 录制中的镜头控制（翻转、缩放、复位）；不在录制时为 null。*/
    fun controls(recording: VoiceoverSession.Recording?): FaceControls? = recording?.let { rec ->
        val max = zoomMax(lens)
        // The max is read once per call for the current lens, so a pinch of scale 1.5 at zoom 2
        // gives 3, or 2.5 when that lens tops out at 2.5.
        FaceControls(
            canSwitch,
            zoom,
            {
                // 换镜头成功才回到 1x（镜头不同，变焦上限也不同）
                if (rec.faceSwitchLens()) {
                    zoom = 1f
                    lens = if (lens == "back") "front" else "back"
                }
            },
            { scale: Float ->
                zoom = (zoom * scale).coerceIn(1f, max)
                // The recording receives the clamped value, never the raw product.
                rec.faceZoom(zoom)
            },
            {
                zoom = 1f
                rec.faceZoom(1f)
            },
        )
    }

    /** 选片段布局，并记作偏好。*/
    fun choose(layout: String) {
        this.layout = layout
        // The layout is stored so that later cards open with it, because the review effect prefers
        // the stored layout over the take's own mode.
        prefs.layout = layout
    }

    /** 选徽章位，并记作偏好。*/
    fun corner(value: String) {
        corner = value
        // Only the badge position is persisted this way; lens is read from prefs but never written
        // here.
        prefs.corner = value
    }

    /** 换双流布局（画中画↔分屏）；录制中立即送给录制。*/
    fun recordLayout(recording: VoiceoverSession.Recording?) {
        // Any value other than "pip" flips to "pip", so the mode stays within the two layouts.
        recordMode = if (recordMode == "pip") "split" else "pip"
        recording?.faceLayout(recordMode)
    }
}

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
    // Created once, so the preferences stay bound to the context of the first composition.
    val ui = remember { VoiceoverFaceUi(FacePreferences(context)) }
    // The permission callback reads this at result time, which lets it tell whether the recording
    // that asked is still the current one.
    val currentRecording by rememberUpdatedState(recording)
    var permissionFor by remember { mutableStateOf<VoiceoverSession.Recording?>(null) }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val asked = permissionFor
        // Cleared before the check, so a result applies at most once, and only to the recording it
        // was asked for.
        permissionFor = null
        // Identity comparison; a new recording that started while the dialog was open does not
        // inherit the grant.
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
    // Reassigned on each composition; a lens name outside the map yields 1f, so zoom cannot leave
    // 1x.
    ui.zoomMax = { l -> zoomMaxOf[l] ?: 1f }
    ui.available = session != null && faceButtonOffered(
        hasFront = hasFront,
        quarantined = session.faceAvailability.quarantined,
        watch = watch,
    )
    // Turning off also stores "audio", which stops the rising-edge effect from asking again.
    // Turning on asks only once capture time has passed zero, the face was not yet used in this
    // recording, and the lifetime admits.
    ui.toggle = {
        if (ui.requested) { ui.requested = false; recording?.faceOff(); ui.prefs.mode = "audio" }
        else {
            ui.recordMode = "pip"
            ui.prefs.mode = "face"
            if (ui.available && recording != null && recording.tMs() > 0L && !recording.faceUsed && lifetime?.admits() == true) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) ui.requested = true else { permissionFor = recording; permission.launch(Manifest.permission.CAMERA) }
            }
        }
    }

    // On the capture's rising edge reset zoom and lens, and ask for the face camera unless audio was chosen.
    LaunchedEffect(recording, elapsed > 0L) {
        // This effect is keyed on elapsed > 0 rather than on elapsed, so it reruns only when the
        // recording changes or its clock first passes zero, not on every tick.
        if (recording == null) ui.requested = false
        ui.zoom = 1f
        ui.lens = ui.prefs.lens
        // Skipped when the stored mode is "audio", or when this recording has already used the
        // face.
        if (recording != null && elapsed > 0L && !recording.faceUsed && ui.prefs.mode != "audio") {
            ui.recordMode = "pip"
            if (ui.available && recording.tMs() > 0L && lifetime?.admits() == true) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) ui.requested = true else { permissionFor = recording; permission.launch(Manifest.permission.CAMERA) }
            }
        }
    }
    // Keyed on whole seconds, so faceEnded is checked at most once per elapsed second.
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
        // The generation is checked both before and after the suspending load, so a card that was
        // replaced meanwhile gets no playback.
        if (lifetime?.check(play.generation) != true) return@LaunchedEffect
        val file = try {
            store.faceMedia(play.key)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates; any other failure becomes
            // null and shows the notice.
            throw e
        } catch (e: Exception) {
            null
        }
        if (file == null) { notice(t("Face video unavailable", "\u4eba\u50cf\u6682\u4e0d\u53ef\u7528")); return@LaunchedEffect }
        if (lifetime?.check(play.generation) != true) return@LaunchedEffect
        val owned = FacePlayback(context, file, session?.faceAvailability)
        // The playback is exposed to the UI only if the lifetime accepts it for this generation.
        if (lifetime?.attach(play.generation, owned) == true) ui.playback = owned
    }
    // Keyed like the decode effect, so a new card or a switch to "video" disposes the old playback
    // before a new one is attached.
    DisposableEffect(playing?.key, ui.layout != "video") {
        onDispose { disposeVoiceoverFace(ui, lifetime) }
    }
    SideEffect {
        if (playing != null) {
            val face = playing.face
            if (face != null) {
                // With no playback, follow is never called and the face area stays dimmed.
                ui.dim = ui.playback?.follow(
                    ms = tick,
                    face = face,
                    playing = playing.audio.playing,
                ) ?: true
            }
        }
    }
    return ui
}

/** Lets the card's face playback go: handed back from the lifetime and released through it. */
internal fun disposeVoiceoverFace(ui: VoiceoverFaceUi, lifetime: VoiceoverLifetime?) {
    val playback = ui.playback ?: return
    // Cleared before release, so a second dispose finds null and returns.
    ui.playback = null
    lifetime?.detach(playback)
    // With no lifetime, release gets a no-op callback.
    playback.release(lifetime?.releasing() ?: {})
}
