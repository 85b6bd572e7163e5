/*
 * Runs a QR-only barcode view whose camera may open only while it holds a current scanner lease
 * and the admission check passes. requestStart takes the lease and posts resumeTask, which creates
 * at most one ObservableInstance. That instance gates its own open on the same check and reports
 * settlement back through instanceClosed. Lifecycle pause or resume, a decoded code and lost
 * admission all lead to the one-shot requestClose, which leaves the view terminal. The lease is
 * dropped only after the reservations confirm a release receipt, and each cleanup step is
 * published to onCleanup.
 */
package video.pose.app.ui.scan

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.R
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.camera.CameraInstance
import video.pose.app.camera.CameraUseReservations

internal class OwnedQrCamera
internal constructor(
    context: Context,
    private val reservations: CameraUseReservations?,
    private val admission: (() -> Boolean)?,
    private val onCleanup: (Cleanup) -> Unit,
    private val instanceFactory: (Context) -> ObservableInstance,
) : BarcodeView(context) {

    // Published progress: OWNED after the lease is taken, CLOSING once close is issued, a RELEASED
    // state once the reservations confirm release, and UNCONFIRMED when shutdown could not be
    // verified, in which case the lease is kept.
    enum class Cleanup {
        IDLE,
        OWNED,
        CLOSING,
        RELEASED_NEVER_STARTED,
        RELEASED_MANAGER_EMPTY,
        UNCONFIRMED,
    }

    // Opens at most once and only while admitted, then reports to the settled callback with true
    // when it ends without ever opening, or with false when the camera-closed message arrives
    // after both open and close were issued.
    open class ObservableInstance(context: Context) : CameraInstance(context) {
        private var admitted: (() -> Boolean)? = null
        private var settled: ((ObservableInstance, Boolean) -> Unit)? = null
        private var fenced = false
        private var issued = false
        private var closeIssued = false

        fun configureAdmission(check: () -> Boolean, closed: (ObservableInstance, Boolean) -> Unit) {
            this.admitted = check
            this.settled = closed
        }

        override fun setReadyHandler(handler: Handler) {
            super.setReadyHandler(
                settlementTransport(
                    object : Handler(Looper.getMainLooper()) {
                        override fun handleMessage(message: Message) {
                            // Only a close this instance issued after a real open counts as
                            // settlement; other messages are just forwarded.
                            if (message.what == R.id.zxing_camera_closed && issued && closeIssued)
                                settled?.invoke(this@ObservableInstance, false)
                            // A copy is sent because the original message is recycled once
                            // handleMessage returns, while the copy is delivered later.
                            handler.sendMessage(Message.obtain(message))
                        }
                    }
                )
            )
        }

        /**
         * Overridable hook for the handler given to the superclass; the default passes the
         * observer through unchanged.
         */
        protected open fun settlementTransport(observer: Handler): Handler = observer

        override fun open() {
            check(Looper.myLooper() == Looper.getMainLooper())
            // A fenced, repeated or unadmitted open never reaches the camera: the instance fences
            // itself and reports settlement as never started, so the owner can release the lease.
            if (!fenced && !issued && admitted?.invoke() == true) {
                issued = true
                super.open()
            } else {
                fenced = true
                settled?.invoke(this, true)
            }
        }

        fun fencePendingOpen() {
            fenced = true
        }

        fun requestOwnedClose() {
            fencePendingOpen()
            // Close is issued once; if open was never issued there is no camera to shut, so
            // settlement is reported immediately.
            if (closeIssued) return
            closeIssued = true
            if (!issued) {
                settled?.invoke(this, true)
                return
            }
            super.close()
        }

        /**
         * Routes every close, including those coming from BarcodeView, through the one-shot owned
         * close.
         */
        override fun close() {
            requestOwnedClose()
        }

        /**
         * True only when the manager holds no camera and reports not open; only then is the lease
         * released as manager-empty.
         */
        fun managerEmptyAfterSettlement(): Boolean = cameraManager.camera == null && !cameraManager.isOpen
    }

    private val main = Handler(Looper.getMainLooper())
    private var lease: CameraUseReservations.Lease? = null
    // Set by invalidateAdmission and never cleared, so a view runs at most one scan session.
    private var terminal = false
    // True only while resumeTask runs; createCameraInstance refuses to build an instance outside
    // it.
    private var starting = false
    private var instance: ObservableInstance? = null
    private var pauseIssued = false
    // Set while instanceFactory runs; if the factory throws it stays true, and requestClose then
    // reports UNCONFIRMED instead of releasing as never started.
    private var creationUncertain = false
    var cleanup = Cleanup.IDLE
        private set

    private val resumeTask = Runnable {
        starting = true
        try {
            if (admitted()) {
                super.resume()
                // Admission can drop during super.resume, so it is checked again afterwards; any
                // exception also ends in a close.
                if (!admitted()) requestClose()
            } else requestClose()
        } catch (_: Exception) {
            requestClose()
        } finally {
            starting = false
        }
    }

    constructor(
        context: Context,
        reservations: CameraUseReservations?,
        admission: (() -> Boolean)?,
        onCleanup: (Cleanup) -> Unit,
    ) : this(context, reservations, admission, onCleanup, { ObservableInstance(it) })

    init {
        setDecoderFactory(DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE)))
    }

    // Needs all three conditions: not terminal, the lease still current in the reservations, and
    // the admission lambda returning true; a throwing lambda counts as false.
    fun admitted(): Boolean =
        !terminal &&
            lease?.let { reservations?.isCurrent(it) } == true &&
            runCatching { admission?.invoke() == true }.getOrDefault(false)

    private fun checkMain() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "QR camera requires Main" }
    }

    private fun publish(value: Cleanup) {
        cleanup = value
        // Callback failures are swallowed so they cannot interrupt a close or release in progress.
        runCatching { onCleanup(value) }
    }

    fun requestStart(): Boolean {
        checkMain()
        // Only one start per view: once a lease is held or the view is terminal, later calls
        // return false.
        if (terminal || lease != null || starting) return false
        if (runCatching { admission?.invoke() == true }.getOrDefault(false) != true) return false
        val acquired = reservations?.tryAcquire(CameraUseReservations.Use.SCANNER) ?: return false
        lease = acquired
        check(reservations.retainOwner(acquired, this))
        publish(Cleanup.OWNED)
        // Admission is rechecked against the new lease; a refusal closes, which releases the lease
        // as never started because no instance exists yet.
        if (!admitted()) {
            requestClose()
            return false
        }
        // The actual resume runs later on the main looper; if posting fails, the lease is released
        // the same way.
        if (!main.post(resumeTask)) {
            requestClose()
            return false
        }
        return true
    }

    /** Pause/resume from lifecycle cannot submit vendor work; [requestStart] is the only start. */
    override fun resume() {
        checkMain()
        // A lifecycle resume while a lease is held ends the session rather than restarting it.
        if (lease != null) requestClose()
    }

    override fun pause() {
        requestClose()
    }

    override fun pauseAndWait() {
        requestClose()
    }

    // Legal only inside resumeTask, while admitted and with no earlier instance; otherwise check
    // throws and resumeTask closes.
    override fun createCameraInstance(): CameraInstance {
        checkMain()
        check(starting && admitted() && instance == null) { "Scanner creation fenced" }
        creationUncertain = true
        return instanceFactory(context).also {
            creationUncertain = false
            instance = it
            it.configureAdmission(::admitted, ::instanceClosed)
            it.setCameraSettings(cameraSettings)
            // If admission changed during creation, the new instance is closed at once and the
            // thrown error fails super.resume, which resumeTask turns into requestClose.
            if (!admitted()) {
                it.requestOwnedClose()
                error("Scanner creation admission changed")
            }
        }
    }

    fun decodeQr(onResult: (String) -> Unit) {
        checkMain()
        decodeSingle(
            object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult) {
                    // Results that arrive after admission is lost are dropped, and a null text is
                    // ignored.
                    if (!admitted()) return
                    result.text?.let {
                        // Closing before delivering means the callback sees an already terminal
                        // scanner.
                        requestClose()
                        onResult(it)
                    }
                }
            }
        )
    }

    // Marks the view terminal, invalidates the lease, drops a pending resume and fences any open
    // not yet issued; it does not close the camera itself.
    fun invalidateAdmission() {
        checkMain()
        terminal = true
        lease?.let { reservations?.invalidate(it) }
        main.removeCallbacks(resumeTask)
        instance?.fencePendingOpen()
    }

    fun requestClose() {
        checkMain()
        invalidateAdmission()
        // With no lease there is nothing to release, and pauseIssued makes the rest run only once.
        if (lease == null || pauseIssued) return
        pauseIssued = true
        publish(Cleanup.CLOSING)
        try {
            // Any close that reaches the instance again through super.pause is absorbed by its
            // one-shot close.
            instance?.requestOwnedClose()
            super.pause()
        } catch (_: Exception) {
            publish(Cleanup.UNCONFIRMED)
        }
        // With no instance nothing will report settlement, so the lease is released here as never
        // started, unless a throwing factory may have left a camera behind.
        if (instance == null) {
            if (creationUncertain) {
                publish(Cleanup.UNCONFIRMED)
                return
            }
            release(CameraUseReservations.ReleaseReceipt.neverStarted(lease!!), Cleanup.RELEASED_NEVER_STARTED)
        }
    }

    // Settlement callback from the instance; reports from an instance other than the current one
    // are ignored.
    fun instanceClosed(exact: ObservableInstance, neverStarted: Boolean) {
        checkMain()
        if (instance !== exact || lease == null) return
        // A never-started report while the view is still live first makes it terminal by closing.
        if (neverStarted && !terminal) requestClose()
        if (terminal && lease != null) {
            // If the manager still holds a camera, the lease is kept and cleanup stays
            // UNCONFIRMED.
            if (!exact.managerEmptyAfterSettlement()) {
                publish(Cleanup.UNCONFIRMED)
                return
            }
            val receipt =
                if (neverStarted) CameraUseReservations.ReleaseReceipt.neverStarted(lease!!)
                else CameraUseReservations.ReleaseReceipt.scannerManagerEmpty(lease!!)
            release(receipt, if (neverStarted) Cleanup.RELEASED_NEVER_STARTED else Cleanup.RELEASED_MANAGER_EMPTY)
        }
    }

    private fun release(receipt: CameraUseReservations.ReleaseReceipt, state: Cleanup) {
        val exact = lease ?: return
        // The lease and state change only when the reservations confirm the receipt; a refused
        // receipt leaves both as they were.
        if (reservations?.confirmedRelease(exact, receipt) == true) {
            lease = null
            publish(state)
        }
    }
}
