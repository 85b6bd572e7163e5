/*
 * Shows a full-screen QR scanner: a `CompoundBarcodeView` camera preview drawn under an overlay
 * with a close button, title, hint chip, status card or scan frame, a retry button and a torch
 * toggle. The torch, error, consumed, active and open flags live in remembered Compose state. The
 * view's state listener, the lifecycle observer and the button handlers all read and write those
 * same flags. Each native view belongs to a generation object that is rebuilt when context,
 * permission or camera use changes, and callbacks from an older view are dropped by identity
 * comparison. The camera opens only through `resume`, which re-checks every gate, and one decoded
 * code reaches `onResult` per arm until the user asks to scan again.
 */
package video.pose.app.ui.scan

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FlashOff
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import video.pose.app.ui.Caption
import video.pose.app.ui.PoseCard
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.ScannerBrackets
import video.pose.app.ui.theme.DarkSurface
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

@Composable
fun QrScannerScreen(
    title: String,
    hint: String,
    cameraPermissionGranted: Boolean,
    cameraInUse: Boolean,
    canOpenCamera: () -> Boolean,
    onResult: (String) -> Unit,
    onClose: () -> Unit,
    onRequestPermission: () -> Unit,
) {
    DarkSurface {
        // Tracks the torch state last requested; pause, close, camera errors and torch failures
        // reset it to false, so the icon never shows the torch lit once the camera has gone.
        var torchOn by remember { mutableStateOf(false) }
        var cameraError by remember { mutableStateOf<String?>(null) }
        // Latches after one code is delivered; `deliver` then refuses all further codes, and the
        // overlay shows a "Scan again" button, until that button clears it.
        var scanConsumed by remember { mutableStateOf(false) }
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // These wrappers let long-lived callbacks, such as the view listener and the lifecycle
        // observer, read the latest parameters instead of the values captured when they were
        // created.
        val currentOnResult by rememberUpdatedState(onResult)
        val currentCanOpenCamera by rememberUpdatedState(canOpenCamera)
        val currentCameraInUse by rememberUpdatedState(cameraInUse)
        // A new generation whenever context, permission or camera use changes;
        // the native scanner view is recreated per generation.
        val scannerGeneration = remember(context, cameraPermissionGranted, cameraInUse) { Any() }
        // The listener captures the `scannerGeneration` its view was built with, while this always
        // reads the newest one; comparing the two with `===` tells a replaced view's late
        // callbacks apart from the live view's.
        val currentScannerGeneration by rememberUpdatedState(scannerGeneration)
        // Keyed only on context, so this flag and `scannerOpen` persist across generation changes;
        // each view's `DisposableEffect` sets `scannerActive` true on start and false in
        // `onDispose`.
        var scannerActive by remember(context) { mutableStateOf(false) }
        // True between a `resume` call and the matching pause, stop, error or close; `resume`
        // returns early while it is set, so `view.resume()` is not called twice for one opening.
        var scannerOpen by remember(context) { mutableStateOf(false) }
        // One view per context and generation; when either changes, a fresh view replaces it and
        // the old one's callbacks stop counting.
        val scanner = remember(context, scannerGeneration) {
            CompoundBarcodeView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // Decoding is limited to QR codes, and the library's own status text and
                // viewfinder are hidden because the overlay draws its own brackets.
                barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
                statusView.visibility = View.GONE
                viewFinder.visibility = View.GONE
                barcodeView.addStateListener(object : CameraPreview.StateListener {
                    override fun previewSized() = Unit
                    override fun previewStarted() = Unit
                    override fun previewStopped() {
                        // A stopped preview clears `scannerOpen` so a later `resume` may reopen
                        // the camera; a stale view's stop is ignored so it cannot mark the current
                        // view closed.
                        if (scannerGeneration === currentScannerGeneration) scannerOpen = false
                    }
                    override fun cameraError(error: Exception) {
                        if (scannerGeneration !== currentScannerGeneration) return
                        scannerOpen = false
                        torchOn = false
                        // Uses the exception's message when there is one, else the fallback text;
                        // a non-null `cameraError` blocks `resume` and switches the button to
                        // "Retry camera".
                        cameraError = error.message
                            ?: t(
                                "Camera unavailable. Try again when this phone's camera is free.",
                                "相机不可用，请在本机相机空闲时重试。",
                            )
                    }
                    override fun cameraClosed() {
                        if (scannerGeneration === currentScannerGeneration) {
                            scannerOpen = false
                            torchOn = false
                        }
                    }
                })
            }
        }
        // A code read by the camera, or handed to the shown scanner ([DisplayedScanner]) as if it had been.
        fun deliver(text: String?) {
            // A code passes only if this view is active, the camera is not in use elsewhere, the
            // generation is current, no code has been consumed yet and the lifecycle is at least
            // RESUMED. For example, a second QR read right after the first finds `scanConsumed`
            // true and is dropped.
            if (!scannerActive || currentCameraInUse || scannerGeneration !== currentScannerGeneration) return
            if (scanConsumed || !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                return
            }
            // A null text is dropped without consuming the scan, so scanning stays open for a real
            // code.
            text ?: return
            scanConsumed = true
            currentOnResult(text)
        }
        fun arm(view: CompoundBarcodeView) {
            // `decodeSingle` asks for one result per call, so the view has to be armed again after
            // each delivered code; both retry paths call `arm`.
            view.decodeSingle(object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult) = deliver(result.text)
            })
        }
        fun resume(view: CompoundBarcodeView) {
            // Every gate must hold before opening the camera. This includes no open session
            // already (`scannerOpen`) and no unacknowledged error, which only the retry button
            // clears.
            if (
                !scannerActive ||
                currentCameraInUse ||
                !currentCanOpenCamera() ||
                scannerGeneration !== currentScannerGeneration ||
                scannerOpen ||
                cameraError != null ||
                !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) return
            // The flag is set before `view.resume()` so that any re-entrant or following call sees
            // the camera as open and returns early.
            scannerOpen = true
            runCatching { view.resume() }
                .onFailure {
                    // Inside the inline `onFailure`, this `return` leaves `resume`. A view
                    // deactivated during the attempt is left alone; otherwise the camera is paused
                    // and an error is shown so the user gets a Retry button.
                    if (!scannerActive) return
                    scannerOpen = false
                    runCatching { view.pause() }
                    cameraError = t(
                        "Camera unavailable. Try again when this phone's camera is free.",
                        "相机不可用，请在本机相机空闲时重试。",
                    )
                }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Pose.black),
            contentAlignment = Alignment.TopStart,
        ) {
            // 1. Full-bleed camera preview behind everything.
            if (cameraPermissionGranted && !cameraInUse) {
                // The factory hands back the remembered view, so this `AndroidView` hosts
                // whichever view the current generation built.
                AndroidView(
                    factory = { scanner },
                    modifier = Modifier.fillMaxSize(),
                )
                // Runs once per view and lifecycle owner. It activates the scanner, arms it,
                // routes external codes into `deliver`, starts observing the lifecycle and tries a
                // first `resume`.
                DisposableEffect(scanner, lifecycleOwner) {
                    scannerActive = true
                    arm(scanner)
                    val shown: (String) -> Unit = { deliver(it) }
                    // Codes from this shared callback go through `deliver`, so they face the same
                    // gates as camera reads.
                    DisplayedScanner.onResult = shown
                    val lifecycleObserver = LifecycleEventObserver { _, event ->
                        when (event) {
                            Lifecycle.Event.ON_RESUME -> resume(scanner)
                            // On pause the camera is released. Both flags are cleared first, and
                            // torch-off and pause are wrapped separately so that a failure in one
                            // still lets the other run.
                            Lifecycle.Event.ON_PAUSE -> {
                                scannerOpen = false
                                torchOn = false
                                runCatching { scanner.setTorchOff() }
                                runCatching { scanner.pause() }
                            }
                            else -> Unit
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
                    // `resume` returns early once `scannerOpen` is set, so this direct call and
                    // the observer's ON_RESUME open the camera only once between them.
                    resume(scanner)
                    onDispose {
                        scannerActive = false
                        // The shared callback is cleared only if it is still this effect's lambda,
                        // so a newer effect's registration is not wiped out.
                        if (DisplayedScanner.onResult === shown) DisplayedScanner.onResult = null
                        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
                        // Pausing here stops the camera when the preview leaves the composition or
                        // the view is replaced; `scannerOpen` is cleared so a new view can open.
                        runCatching { scanner.pause() }
                        scannerOpen = false
                    }
                }
            }

            // 2. HUD overlay.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Top bar — close + title.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Pose.black)
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 48dp circular touch target; tapping it calls `onClose` directly.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onClose),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = t("Close", "关闭"),
                            tint = Pose.textPrimary,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        title,
                        style = MaterialTheme.typography.headlineSmall,
                        color = Pose.textPrimary,
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Hint chip.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Pose.hudChip)
                            .padding(horizontal = 18.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Rounded.QrCodeScanner,
                            contentDescription = null,
                            tint = Pose.textPrimary,
                            modifier = Modifier.size(20.dp),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            hint,
                            style = MaterialTheme.typography.titleSmall,
                            color = Pose.textPrimary,
                        )
                    }
                }

                // This spacer and the one after the middle content share the leftover height
                // equally, which centres the card or scan frame between the top bar and the torch
                // row.
                Spacer(Modifier.weight(1f))

                // Exactly one middle state is shown: camera busy elsewhere, camera permitted with
                // the scan frame, or a permission request.
                if (cameraInUse) {
                    PoseCard(modifier = Modifier.padding(horizontal = Pose.gutter)) {
                        Text(
                            t("Camera in use", "相机正在使用"),
                            style = MaterialTheme.typography.titleMedium,
                            color = Pose.textPrimary,
                        )
                        Caption(
                            t(
                                "Stop the current session before scanning or browsing.",
                                "扫描或浏览前请先停止当前会话。",
                            ),
                        )
                    }
                } else if (cameraPermissionGranted) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 48.dp)
                            .aspectRatio(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        ScannerBrackets(modifier = Modifier.fillMaxSize())
                    }
                    // Error / retry after a camera failure or a consumed scan.
                    val showFailure = cameraError != null || scanConsumed
                    if (showFailure) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = Pose.gutter),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            cameraError?.let { msg ->
                                Text(
                                    msg,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Pose.warning,
                                )
                                Spacer(Modifier.height(8.dp))
                            }
                            PrimaryButton(
                                if (cameraError != null) {
                                    t("Retry camera", "重试相机")
                                } else {
                                    t("Scan again", "再次扫描")
                                },
                                onClick = {
                                    if (
                                        scannerActive &&
                                        !currentCameraInUse &&
                                        lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                                    ) {
                                        // Retrying after an error pauses the camera and clears the
                                        // open, torch, error and consumed flags before `resume`,
                                        // because `resume` refuses while `cameraError` is set or
                                        // `scannerOpen` is true.
                                        if (cameraError != null) {
                                            runCatching { scanner.pause() }
                                            scannerOpen = false
                                            torchOn = false
                                            cameraError = null
                                            scanConsumed = false
                                            arm(scanner)
                                            resume(scanner)
                                        } else {
                                            // After a consumed scan the camera is still open, so
                                            // it only needs to be re-armed for one more code.
                                            scanConsumed = false
                                            arm(scanner)
                                        }
                                    }
                                },
                            )
                        }
                    }
                } else {
                    // Shown when permission is missing; the button calls `onRequestPermission`.
                    PoseCard(modifier = Modifier.padding(horizontal = Pose.gutter)) {
                        Text(
                            t("Camera permission needed", "需要相机权限"),
                            style = MaterialTheme.typography.titleMedium,
                            color = Pose.textPrimary,
                        )
                        Caption(t("Scanning a pairing code needs the camera.", "扫描配对码需要相机。"))
                        Spacer(Modifier.height(4.dp))
                        PrimaryButton(
                            t("Allow camera", "允许使用相机"),
                            onClick = onRequestPermission,
                        )
                    }
                }

                Spacer(Modifier.weight(1f))

                // Torch toggle (only when camera is live).
                if (cameraPermissionGranted && !cameraInUse) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .windowInsetsPadding(WindowInsets.navigationBars)
                            .padding(bottom = 32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(Pose.hudChip)
                                .clickable(enabled = cameraError == null) {
                                    torchOn = !torchOn
                                    if (scannerActive) {
                                        runCatching {
                                            if (torchOn) scanner.setTorchOn() else scanner.setTorchOff()
                                        }.onFailure {
                                            torchOn = false
                                            cameraError = t(
                                                "Camera unavailable. Try again when this phone's camera is free.",
                                                "相机不可用，请在本机相机空闲时重试。",
                                            )
                                        }
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon and tint follow `torchOn`, which reflects the last
                            // requested state rather than a reading from the hardware.
                            Icon(
                                if (torchOn) Icons.Rounded.FlashOn else Icons.Rounded.FlashOff,
                                contentDescription = t("Torch", "手电筒"),
                                tint = if (torchOn) Pose.warning else Pose.textPrimary,
                                modifier = Modifier.size(26.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
