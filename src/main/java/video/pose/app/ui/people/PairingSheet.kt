package video.pose.app.ui.people

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.pairing.ProductionPairingSurface
import video.pose.app.pairing.ProductionPairingSurface.Phase
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.scan.QrScannerScreen
import video.pose.app.ui.settings.SectionTitle
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Pairing another phone from the People tab (Home's Connect asks for it): this phone's code for the other phone to
 * scan, or the scanner for the other phone's code, then the owner's message while the request waits. Each phase is
 * reserved for [activity]'s display on [surface] while the Activity is started; stopping the Activity or leaving the
 * sheet closes what it opened, in [closing] (a scope that outlives the sheet).
 */
@Composable
internal fun PairingSheet(
    surface: ProductionPairingSurface,
    activity: Any,
    closing: CoroutineScope,
    cameraPermissionGranted: Boolean,
    cameraInUse: Boolean,
    onRequestPermission: () -> Unit,
    onDismiss: () -> Unit,
) {
    val display = remember(surface, activity) { surface.display(activity) }
    val view by surface.view.collectAsStateWithLifecycle()
    val pending by surface.pending.collectAsStateWithLifecycle()
    // The phase asked for; each ask counts, so asking for the code again opens a fresh one.
    var phase by remember { mutableStateOf(Phase.CODE) }
    var asked by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val state by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    if (state.isAtLeast(Lifecycle.State.STARTED)) {
        LaunchedEffect(display, phase, asked) {
            // A hidden or disposed display gets no grant; the owner's calls run to their end even if the sheet goes.
            surface.reserve(display, phase)?.let { open ->
                closing.launch { if (open.phase == Phase.CODE) surface.showCode(open) else surface.showScanner(open) }
            }
        }
    }
    DisposableEffect(lifecycleOwner, display) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) surface.activityStopped(activity)?.let { closing.launch { surface.close(it) } }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            surface.dispose(display)?.let { closing.launch { surface.close(it) } }
        }
    }
    val mine = view.phase != Phase.CLOSED && surface.owns(display)
    val scannerGeneration = view.scannerGeneration
    val displayGeneration = view.displayGeneration
    if (mine && view.phase == Phase.SCANNER && scannerGeneration != null && displayGeneration != null) {
        QrScannerScreen(
            t("Scan the other phone", "扫描另一台手机"),
            t("Point at the pairing code on the other phone", "对准另一台手机上的配对码"),
            cameraPermissionGranted,
            cameraInUse,
            { !cameraInUse },
            { wire -> closing.launch { surface.scan(display, displayGeneration, scannerGeneration, wire) } },
            { phase = Phase.CODE; asked++ },
            onRequestPermission,
        )
        return
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Pose.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
            SectionTitle(t("Pair a phone", "配对手机"))
            if (mine && view.phase == Phase.CODE) view.code?.let { PairingCode(it) }
            // The owner's message, or why the scanner could not open.
            view.message?.takeIf { mine || view.phase == Phase.CLOSED }?.let { Caption(it) }
            if (pending) Caption(t("Finishing pairing with the server…", "正在与服务器完成配对…"))
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (view.phase == Phase.CODE && mine) {
                    GhostButton(t("Scan the other phone", "扫描另一台手机"), { phase = Phase.SCANNER; asked++ })
                } else {
                    GhostButton(t("Show this phone's code", "显示本机的配对码"), { phase = Phase.CODE; asked++ })
                }
                GhostButton(t("Done", "完成"), onDismiss)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** This phone's pairing code (or a channel's invite) as a QR, with the screen at full brightness while it shows. */
@Composable
internal fun PairingCode(code: String, label: String = t("Pairing code", "配对码")) {
    val bitmap = remember(code) { BarcodeEncoder().encodeBitmap(code, BarcodeFormat.QR_CODE, 512, 512) }
    val window = (LocalContext.current as? Activity)?.window
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(window, lifecycleOwner) {
        val previous = window?.attributes?.screenBrightness ?: 0f
        val raise = { window?.let { w -> w.attributes = w.attributes.also { it.screenBrightness = 1f } } }
        // Raised while the screen is in front, and given back whenever it goes.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> raise()
                Lifecycle.Event.ON_PAUSE -> restoreBrightness(previous, window)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        BrightnessRestoreDisposable(lifecycleOwner, observer, previous, window)
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(bitmap.asImageBitmap(), label, Modifier.size(240.dp))
    }
}
