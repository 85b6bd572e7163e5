package video.pose.app.lab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import video.pose.app.PoseApp
import video.pose.core.media.SegmentRecorder

/**
 * Runs a [CaptureVetoLab] command against the live [SegmentRecorder] and logs the answer.
 *
 * `status` reports the stream; `veto` retracts it.
 */
class LabCaptureVetoReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts carrying any other action are ignored without logging.
        if (intent.action != ACTION) return
        // A missing cmd becomes the empty string, which handle refuses as unknown_cmd.
        val cmd = intent.getStringExtra("cmd").orEmpty()
        // Without a running composition there is no recorder; say so instead of crashing.
        val recorder = runCatching {
            (context.applicationContext as? PoseApp)
                ?.graph?.existingComposition()?.recorder
        }.getOrNull()
        // A null here covers both an absent recorder and any exception thrown while reaching it,
        // because runCatching maps failures to null.
        val now = if (recorder == null) {
            "veto cmd=$cmd result=refused reason=no_camera_runtime " +
                "(open the app and start a recording first)"
        } else {
            CaptureVetoLab.handle(cmd,
                streamOf = recorder::streamIdForCapture,
                retract = recorder::onTimingRetracted)
        }
        Log.i(TAG, now)
    }

    companion object {
        const val TAG = "PoseCaptureLab"
        const val ACTION = "video.pose.app.lab.CAPTURE_VETO"
    }
}
