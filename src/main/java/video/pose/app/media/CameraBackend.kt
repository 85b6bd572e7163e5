/*
 * Puts the camera behind callbacks: open reports a Device through DeviceEvents.onOpened,
 * createSession delivers a Session through SessionEvents.onConfigured, and only then can requests
 * be repeated or captured. Frame progress, drops and lifecycle changes all come back through
 * SessionEvents rather than as return values.
 */
package video.pose.app.media

import android.hardware.camera2.CameraAccessException

/**
 * The seam between the capture pipeline and the camera API.
 */
interface CameraBackend {
    @Throws(CameraAccessException::class)
    fun backCamera(): CameraFacts?

    /**
     * The default null lets a backend without a front camera skip this override, and callers must
     * handle its absence.
     */
    @Throws(CameraAccessException::class)
    fun frontCamera(): CameraFacts? = null

    val api: Int

    /**
     * Returns nothing itself; the opened device, a failure or a close arrives later through
     * events.
     */
    @Throws(CameraAccessException::class)
    fun open(id: String, events: DeviceEvents)

    interface DeviceEvents {
        fun onOpened(device: Device)

        /**
         * The device failed without being closed by us; [reason] says why.
         */
        fun onFailed(reason: String)

        fun onClosed()
    }

    interface Device {
        /**
         * [events] travel with the session.
         */
        @Throws(CameraAccessException::class)
        fun createSession(spec: SessionSpec, events: SessionEvents): SessionReport
        fun close()
    }

    interface Session {
        @Throws(CameraAccessException::class)
        fun repeat(request: RequestSpec): Int

        @Throws(CameraAccessException::class)
        fun capture(request: RequestSpec): Int

        @Throws(CameraAccessException::class)
        fun stopRepeating()
        fun close()
    }

    interface SessionEvents {
        fun onConfigured(session: Session)
        fun onConfigureFailed()

        /** A capture began exposing. */
        fun onStarted(tag: Any?, frameNumber: Long, timestampNs: Long)

        /**
         * Sensor timestamp and AF state are nullable, so a completion may arrive without either of
         * them known.
         */
        fun onCompleted(frameNumber: Long, sensorTimestampNs: Long?, afState: Int?)

        /**
         * A frame is being read out from the sensor, at [timestampNs].
         */
        fun onReadout(frameNumber: Long, timestampNs: Long)

        /**
         * A frame was lost: [bufferLost] says its buffer is gone too, not merely its result.
         */
        fun onDropped(frameNumber: Long, encoder: Boolean, bufferLost: Boolean = false, note: String? = null)

        /**
         * A non-repeating [Session.capture] sequence has finished.
         */
        fun onSequenceEnded(sequence: Int)

        /**
         * The session has gone idle.
         */
        fun onIdle()

        /**
         * The session has started processing requests.
         */
        fun onActive()
        fun onClosed()
    }
}
