package video.pose.app.lab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import video.pose.app.ui.scan.DisplayedScanner

/**
 * Lab-only scan injection: hands the raw `wire` extra to the scanner currently shown by
 * [DisplayedScanner], as if it had been read by a device.
 */
class LabScanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val wire = intent.getStringExtra("wire")
        // Reading the sink once means the null check and the call below use the same scanner.
        val sink = DisplayedScanner.onResult
        // A null or blank wire, or no shown scanner, drops the injection.
        if (wire.isNullOrBlank() || sink == null) {
            // Only presence flags are logged, never the wire text.
            Log.i("PoseLab", "scan injection ignored: scanner=${sink != null} wire=${!wire.isNullOrBlank()}")
            return
        }
        sink(wire)
        Log.i("PoseLab", "scan injection delivered (${wire.length} chars)")
    }
}
