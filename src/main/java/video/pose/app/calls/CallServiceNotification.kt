/*
 * Turns the calls side state into an ongoing, silent, call-category notification, or returns null
 * when ServiceNotificationModel.of gives no model. The model's generation keys every PendingIntent
 * request code. A tap opens the call screen or the app's launch activity. Mute, Unmute, Hang up
 * and Stop presenting each send a CallRequest to the service through CallsSide.requestIntent.
 */
package video.pose.app.calls

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle

import androidx.core.app.NotificationCompat

import video.pose.app.R
import video.pose.app.service.OngoingNotice
import video.pose.app.ui.t

/**
 * Builds the foreground-service notification for the calls side from its
 * [ServiceNotificationModel]; no model means no notification.
 */
object CallServiceNotification {

    fun build(context: Context, channel: String, side: CallsSideState): Notification? {
        val m = ServiceNotificationModel.of(side) ?: return null
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Request codes are keyed on the low bits of the generation, eight slots each.
        fun slot(i: Int): Int = (m.generation.toInt() and 0xffff) * 8 + i

        // Mute and Unmute both use slot 1, so with FLAG_UPDATE_CURRENT the later intent replaces
        // the earlier one's extras instead of adding a second entry. For generation 3, slots run
        // from 24 to 27.
        fun service(request: CallRequest, i: Int): PendingIntent =
            PendingIntent.getService(context, slot(i), CallsSide.requestIntent(context, m.generation, request), flags)

        val open: PendingIntent? = if (m.opensCallScreen) {
            PendingIntent.getActivity(context, slot(0), CallActivity.intent(context, m.generation), flags)
        } else {
            // getLaunchIntentForPackage may return null. In that case the notification has no tap
            // action and no Return button.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                PendingIntent.getActivity(context, slot(0), it, flags)
            }
        }

        // The ongoing rank goes into the extras as the enum's ordinal, so reordering
        // OngoingNotice.Rank changes the stored value.
        val b = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(m.title)
            .setContentText(m.text)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .addExtras(Bundle().apply { putInt("video.pose.app.ongoingRank", OngoingNotice.Rank.CALL.ordinal) })
        if (open != null) {
            b.setContentIntent(open)
        }

        m.actions.forEachIndexed { _, action ->
            when (action) {
                // Return reuses the same PendingIntent as the tap, so it opens the same screen.
                ServiceAction.RETURN -> if (open != null) {
                    b.addAction(0, t("Return", "返回"), open)
                }
                ServiceAction.MUTE -> b.addAction(
                    0, t("Mute", "静音"),
                    service(CallRequest(CallRequest.Kind.MIC, false), 1),
                )
                ServiceAction.UNMUTE -> b.addAction(
                    0, t("Unmute", "取消静音"),
                    service(CallRequest(CallRequest.Kind.MIC, true), 1),
                )
                ServiceAction.HANG_UP -> b.addAction(
                    0, t("Hang up", "挂断"),
                    service(CallRequest(CallRequest.Kind.HANG_UP), 2),
                )
                ServiceAction.STOP_SHARE -> b.addAction(
                    0, t("Stop presenting", "停止展示"),
                    service(CallRequest(CallRequest.Kind.STOP_SCREEN), 3),
                )
            }
        }
        return b.build()
    }
}
