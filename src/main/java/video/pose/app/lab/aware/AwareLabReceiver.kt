package video.pose.app.lab.aware

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Hands the broadcast extras to [AwareLab] and, for ordered broadcasts,
 * returns the reply as the result code and data.
 */
class AwareLabReceiver : BroadcastReceiver() {
  override fun onReceive(
    context: Context,
    intent: Intent,
  ) {
    val extras =
      buildMap {
        // The extras are null when the broadcast carried none, and the map then stays empty.
        intent.extras?.let { bundle ->
          for (key in bundle.keySet()) put(key, bundle.get(key))
        }
      }
    val reply = AwareLab.handle(context.applicationContext, extras)
    // Only an ordered broadcast passes a result back to its sender.
    if (isOrderedBroadcast) {
      resultCode = reply.code
      resultData = reply.text
    }
  }
}
