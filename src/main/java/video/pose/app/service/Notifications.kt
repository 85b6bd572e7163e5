package video.pose.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import video.pose.app.ui.t

/** The notification channels pose uses. */
object Notifications {
    /**
     * Every ongoing card is posted under ID, so posting one card replaces the card already up.
     */
    const val CHANNEL = "pose-session"
    const val ID = 1001

    const val RECORDING_CHANNEL = "pose-recording"

    /** A message in the group chat. */
    const val TALK_MESSAGES_CHANNEL = "pose-talk-messages"
    const val TALK_MESSAGES_ID = 1004

    /** Someone reacted to one of this device's messages. Silent. */
    const val TALK_QUIET_CHANNEL = "pose-talk-quiet"
    const val TALK_REACTION_ID = 1006

    /**
     * Each id is distinct, so posting one kind of notification never replaces another.
     */
    const val TALK_SCHEDULE_ID = 1008

    const val UPDATE_ID = 1005

    /**
     * Whether [context] may post the session notification: notifications are enabled
     * and the session channel is not muted. The channels are created first.
     */
    fun usable(context: Context): Boolean {
        // Without a manager nothing can be posted.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        if (!manager.areNotificationsEnabled()) return false
        // Created before the lookup, so the lookup reads the channel as it now stands.
        ensureChannels(context)
        // A missing channel counts as usable; only a channel the user muted to IMPORTANCE_NONE
        // makes this false.
        return manager.getNotificationChannel(CHANNEL)
            ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } != false
    }

    /**
     * For a channel that already exists, Android keeps its sound, vibration and badge settings, so
     * those take effect only on first creation. Names and descriptions still follow the current
     * language on each call.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Low importance: silent, no badge.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL, "pose.video", NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = t(
                    "Shown while this phone is recording, in a call, listening or standing by",
                    "本机录制、通话、收听或待命期间显示",
                )
                setShowBadge(false)
            },
        )
        // High importance so it can wake the screen, but without sound or vibration.
        manager.createNotificationChannel(
            NotificationChannel(
                RECORDING_CHANNEL, t("Recording now", "正在录制"),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = t(
                    "Wakes this phone's screen when another phone starts a recording on it",
                    "另一台手机在本机上开始录制时唤醒本机屏幕",
                )
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                TALK_MESSAGES_CHANNEL, t("Chat messages", "聊天消息"),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = t("New messages in the group chat", "群组聊天的新消息")
                setShowBadge(true)
                enableVibration(true)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                TALK_QUIET_CHANNEL, t("Chat reactions", "聊天回应"),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = t("Someone reacted to your message", "有人回应了你的消息")
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            },
        )
        // Best effort: remove channels that are no longer used.
        runCatching { manager.deleteNotificationChannel("pose-talk") }
        runCatching { manager.deleteNotificationChannel("calls_ongoing") }
    }
}
