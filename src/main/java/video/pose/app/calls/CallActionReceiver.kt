package video.pose.app.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the call notification's action broadcasts and forwards them to
 * [CallActions.handler], dropping those that carry a stale call generation.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // A missing extra reads as -1, so generation-bound actions are dropped unless no provider
        // is set or the current generation is -1.
        val given = intent.getLongExtra("video.pose.app.extra.CALL_GENERATION", -1L)
        if (!CallActions.accepts(intent.action, given, CallActions.generation?.invoke())) return
        // A null action is forwarded as an empty string.
        CallActions.handler?.invoke(intent.action ?: "", intent.getStringExtra("video.pose.app.extra.CALL_ID"))
    }
}
