/*
 * Turns each calls-state update into ring notifications: onState filters the ringing calls, takes
 * down the posted ring of any call no longer ringing, and for each new ring id asks RingPolicy for
 * a plan, posts unless the plan is NONE, and reports the delivery through ackFor. The shown map is
 * the only mutable state and is read and written only under onState's instance lock. Ring
 * notifications share RING_TAG and use the call id's hash as id, so a later post for the same call
 * replaces the earlier one. The companion's ongoing and safeNotify need no instance.
 */
package video.pose.app.calls

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import video.pose.app.R
import video.pose.app.ui.t

/**
 * Posts the incoming-ring notifications from the inbox state, as [RingPolicy] plans them, and
 * acknowledges each ring once through [ackFor] with its delivery; a ring that stops (answered,
 * declined, expired, or this device's own call) is taken down. Also builds the ongoing-call card.
 */
class CallNotifier(
    private val context: Context,
    private val host: CallHost,
    private val appInFront: () -> Boolean,
    private val ackFor: (callId: String, ringId: String, delivery: String, blockedReason: String?) -> Unit,
    private val activeCallId: () -> String?,
    private val groupName: (String) -> String?,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Call id -> ring id of each ring handled and not yet taken down. */
    private val shown = HashMap<String, String>()

    /**
     * Synchronized on the instance, so concurrent state updates cannot interleave their reads and
     * writes of shown or post the same ring twice.
     */
    @Synchronized
    fun onState(state: CallsState) {
        val active = activeCallId()
        // The call this device is in never rings here; if it was showing, the loop below takes it
        // down.
        val ringing = state.ringing(now()).filter { it.call.callId != active }
        val nm = NotificationManagerCompat.from(context)
        // Iterates a copy of the keys because entries are removed inside the loop; cancelling uses
        // the same tag and hash id as posting.
        for (callId in shown.keys.toList()) {
            if (ringing.none { it.call.callId == callId }) {
                shown.remove(callId)
                nm.cancel(RING_TAG, callId.hashCode())
            }
        }
        for (item in ringing) {
            // An item without ring info is skipped and not recorded, but it still counts as
            // ringing, so an earlier notification for that call stays up.
            val ring = item.ring ?: continue
            // A ring id already handled is neither posted nor acknowledged again; a new ring id
            // for the same call is, and it replaces the old notification because the id is
            // unchanged.
            if (shown[item.call.callId] == ring.ringId) continue
            // Recorded before posting, so a ring whose plan is NONE, or whose post is dropped,
            // still counts as handled and is acked only once.
            shown[item.call.callId] = ring.ringId
            val block = host.poseBlock()
            // The plan depends on the ring's mode, whether a pose block is active, whether the app
            // is in front and whether full-screen intents are allowed.
            val plan = RingPolicy.plan(ring.effectiveMode, block != null, appInFront(), fullScreenAllowed())
            if (plan != RingPlan.NONE) {
                safeNotify(context, item.call.callId.hashCode(), ringing(item, ring, plan), RING_TAG)
            }
            // Acknowledged for every plan, NONE included; the blocked reason is pose_recording
            // only when a pose block was present.
            ackFor(item.call.callId, ring.ringId, RingPolicy.delivery(plan), block?.let { "pose_recording" })
        }
    }

    /**
     * Below API 34 no runtime check is made; from 34 on the system is asked, and a missing
     * NotificationManager counts as not allowed.
     */
    private fun fullScreenAllowed(): Boolean =
        Build.VERSION.SDK_INT < 34 ||
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true

    private fun ringing(item: CallInboxItem, ring: RingInfo, plan: RingPlan): Notification {
        val call = item.call
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request codes code*4, code*4+1 and code*4+2 key the open, join and decline intents to
        // this call's hash, because PendingIntent matching ignores extras such as the call id;
        // FLAG_UPDATE_CURRENT refreshes the extras when a slot is reused.
        val code = call.callId.hashCode()
        // Null when the package has no launch intent; the notification then gets no content or
        // full-screen intent, and join is dropped too.
        val open = appIntent(context)?.setAction(CallIntents.ACTION_RING)?.putExtra(CallIntents.EXTRA_CALL, call.callId)
            ?.let { PendingIntent.getActivity(context, code * 4, it, flags) }
        val join = appIntent(context)?.setAction(CallIntents.ACTION_JOIN)
            ?.putExtra(CallIntents.EXTRA_CALL, call.callId)
            ?.putExtra(CallIntents.EXTRA_GROUP, call.group)
            ?.putExtra(CallIntents.EXTRA_GENERATION, call.generation)
            ?.let { PendingIntent.getActivity(context, code * 4 + 1, it, flags) }
        val decline = PendingIntent.getBroadcast(
            context, code * 4 + 2,
            Intent(context, CallActionReceiver::class.java).setAction(CallIntents.ACTION_DECLINE)
                .putExtra(CallIntents.EXTRA_CALL, call.callId),
            flags,
        )
        // A blank caller name falls back to a generic localized word.
        val caller = ring.caller.displayName.ifBlank { t("Someone", "有人") }
        // QUIET posts low priority and silent, every other plan high priority. The timeout is the
        // time left until expiry, at least 1 ms: expiresAt 30000 ms ahead gives 30000, an expiry
        // already past gives 1.
        val b = NotificationCompat.Builder(context, channel(context))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(groupName(call.group) ?: t("Call", "通话"))
            .setContentText(t("{who} is calling", "{who} 来电", "who" to caller))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(if (plan == RingPlan.QUIET) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .setSilent(plan == RingPlan.QUIET)
            .setAutoCancel(true)
            .setTimeoutAfter((ring.expiresAt - now()).coerceAtLeast(1L))
            .addAction(0, t("Decline", "拒绝"), decline)
        if (join != null) b.addAction(0, t("Join", "加入"), join)
        if (open != null) {
            b.setContentIntent(open)
            // Full screen only for the FULL_SCREEN plan, and only when a launch intent exists.
            if (plan == RingPlan.FULL_SCREEN) b.setFullScreenIntent(open, true)
        }
        return b.build()
    }

    companion object {
        private const val CHANNEL = "pose-calls"
        /**
         * Shared tag of ring notifications; with the call id's hash as id it lets onState cancel
         * exactly one call's ring.
         */
        private const val RING_TAG = "call-ring"

        /** The calls channel (high importance, so a ring can show heads-up), created on first use. */
        private fun channel(context: Context): String {
            // Runs on every build; for an existing channel id the call does not create a second
            // channel.
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, t("Calls", "通话"), NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = t("Incoming and ongoing calls", "来电与进行中的通话") },
            )
            return CHANNEL
        }

        /**
         * SINGLE_TOP lets an activity already on top take the intent instead of stacking a new
         * copy.
         */
        private fun appIntent(context: Context): Intent? =
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        /** Posts unless notifications are off or (API 33+) not permitted; a failure is swallowed. */
        fun safeNotify(context: Context, id: Int, notification: Notification, tag: String? = null) {
            val nm = NotificationManagerCompat.from(context)
            if (!nm.areNotificationsEnabled()) return
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return
            // Any exception thrown by notify is dropped, so a failed post never reaches the
            // caller.
            runCatching { nm.notify(tag, id, notification) }
        }

        /** The ongoing-call card: [OngoingModel]'s title, text and actions; tapping returns to the app. */
        fun ongoing(context: Context, session: CallSession): Notification {
            val m = OngoingModel.of(session, sharing = false)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // The low 16 bits of the generation times 8 form a base request code, with offsets for
            // open (0), mute (1) and stop-share (3). Example: generation 70000 gives 4464 * 8 =
            // 35712, so mute uses 35713.
            val slot = (m.generation.toInt() and 0xffff) * 8
            fun action(action: String, i: Int): PendingIntent = PendingIntent.getBroadcast(
                context, slot + i,
                Intent(context, CallActionReceiver::class.java).setAction(action)
                    .putExtra(CallIntents.EXTRA_GENERATION, m.generation)
                    .putExtra(CallIntents.EXTRA_CALL, session.callId),
                flags,
            )
            val open = appIntent(context)?.let { PendingIntent.getActivity(context, slot, it, flags) }
            val b = NotificationCompat.Builder(context, channel(context))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(m.title)
                .setContentText(m.text)
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
            if (open != null) b.setContentIntent(open)
            for (a in m.actions) when (a) {
                // Return reuses the content intent and is left out when there is no launch intent.
                OngoingAction.RETURN -> if (open != null) b.addAction(0, t("Return", "返回"), open)
                OngoingAction.MUTE -> b.addAction(0, t("Mute", "静音"), action(CallIntents.ACTION_MUTE, 1))
                // Mute and Unmute send the same action with the same request code; only the label
                // follows the session state.
                OngoingAction.UNMUTE -> b.addAction(0, t("Unmute", "取消静音"), action(CallIntents.ACTION_MUTE, 1))
                OngoingAction.STOP_SHARE -> b.addAction(0, t("Stop presenting", "停止展示"), action(CallIntents.ACTION_STOP_SHARE, 3))
            }
            return b.build()
        }
    }
}
