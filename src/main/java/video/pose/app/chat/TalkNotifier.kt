package video.pose.app.chat

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import video.pose.app.MainActivity
import video.pose.app.R
import video.pose.app.service.Notifications
import video.pose.app.ui.t

/**
 * Shows one messaging-style notification for the Talk thread: the newest messages as
 * individual lines in a single conversation. Also posts reaction and schedule
 * checkpoint notifications. The last post is remembered so an unchanged repost
 * that is still in the shade touches no OS state.
 */
class TalkNotifier(private val context: Context) {

    /** Last thing posted, so [post] can skip the OS round-trip when nothing changed. */
    @Volatile private var lastPosted: TalkNotifyPost? = null

    /** Highest message seq the user has been alerted about. A post at or below it
     *  is shown silently. */
    @Volatile private var lastAlertedSeq: Long = Long.MIN_VALUE

    /**
     * Post the current conversation. A post whose seq is above [lastAlertedSeq] may
     * alert, and its seq is recorded once it is posted; any later post with nothing
     * newer is downgraded to silent. An empty post cancels the notification.
     */
    fun post(post: TalkNotifyPost) {
        // An empty post also clears lastPosted through cancel, so the next non-empty post is never
        // skipped as a repeat.
        if (post.lines.isEmpty()) { cancel(); return }
        try {
            val nm = NotificationManagerCompat.from(context)
            // These refusals return before lastAlertedSeq moves, so a message that could not be
            // shown can still alert on a later post.
            if (!nm.areNotificationsEnabled()) return
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
            Notifications.ensureChannels(context)
            // Nothing newer than the last alert: show it, but silently.
            val fresh = post.atMostSeq > lastAlertedSeq
            // The repeat check below compares this downgraded copy. After an alerting post, the
            // first repost of the same seq differs only in silent, so it is posted once more,
            // silently, and then skipped.
            val post = if (!fresh && !post.silent) post.copy(silent = true) else post
            // Reposting an identical post is pure churn while the entry is still
            // there; re-post if it was cleared in the meantime.
            if (post == lastPosted && stillShown()) return
            // Id 1004 is shared with stillShown and cancel; all three must agree.
            nm.notify(Notifications.TALK_MESSAGES_ID, notification(post))
            lastPosted = post
            // This is recorded only after notify returns. If notify throws, the seq stays
            // unclaimed and a later post may still alert.
            if (fresh) lastAlertedSeq = post.atMostSeq
        } catch (e: Throwable) {
            Log.w("posevideo", "talk message notification refused: ${e.message}")
        }
    }

    /** Whether our notification entry is still in the shade — the system drops it
     *  when the user removes it, so a matching [lastPosted] needn't mean visible. */
    private fun stillShown(): Boolean =
        try {
            // If the lookup fails, the entry is treated as gone, so a repeat is reposted rather
            // than silently dropped.
            context.getSystemService(NotificationManager::class.java)
                ?.activeNotifications?.any { it.id == Notifications.TALK_MESSAGES_ID } ?: false
        } catch (e: Throwable) {
            false
        }

    /**
     * Post a silent "someone reacted to your message" notification on the quiet
     * channel, gated like [post].
     */
    fun postReaction(who: String, emoji: String) {
        try {
            val nm = NotificationManagerCompat.from(context)
            if (!nm.areNotificationsEnabled()) return
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
            Notifications.ensureChannels(context)
            val n = NotificationCompat.Builder(context, "pose-talk-quiet")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(who)
                .setContentText(t("{emoji} reacted to your message", "{emoji} 回应了你的消息", "emoji" to emoji))
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(openIntent())
                .build()
            // A fixed id means each reaction replaces the previous one instead of stacking.
            nm.notify(Notifications.TALK_REACTION_ID, n)
        } catch (e: Throwable) {
            Log.w("posevideo", "talk reaction notification refused: ${e.message}")
        }
    }

    /**
     * Post a schedule checkpoint notification, one entry per [scheduleId], on the
     * message channel. Tapping it opens the Talk chat for [group].
     */
    fun postCheckpoint(
        scheduleId: String,
        // The chat group to open on tap.
        group: String,
        activity: String,
        minutes: Int,
        title: String,
        atMs: Long,
        // Post without sound or vibration.
        silent: Boolean,
    ) {
        try {
            val nm = NotificationManagerCompat.from(context)
            if (!nm.areNotificationsEnabled()) return
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
            Notifications.ensureChannels(context)
            val b = NotificationCompat.Builder(context, "pose-talk-messages")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(checkpointTitle(activity, minutes))
                .setContentText(title)
                // Show the time the checkpoint happened, not when it was posted.
                .setWhen(atMs)
                .setShowWhen(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(openIntent(group))
            if (silent) b.setSilent(true)
            // Tagged by schedule: a newer checkpoint of the same schedule replaces the last.
            nm.notify(scheduleId, Notifications.TALK_SCHEDULE_ID, b.build())
        } catch (e: Throwable) {
            Log.w("posevideo", "schedule checkpoint notification refused: ${e.message}")
        }
    }

    /** Take the message entry down and forget what was posted. */
    fun cancel() {
        // This is cleared before the cancel, so a failing cancel still leaves the next post free
        // to go out.
        lastPosted = null
        try {
            NotificationManagerCompat.from(context).cancel(Notifications.TALK_MESSAGES_ID)
        } catch (_: Throwable) { /* notification wiring is optional */ }
    }

    private fun notification(post: TalkNotifyPost): Notification {
        val style = NotificationCompat.MessagingStyle(
            Person.Builder().setName(t("Me", "我")).build(),
        ).setConversationTitle(post.title).setGroupConversation(true)
        // One Person per author, so the shade shows the real speakers.
        val people = HashMap<String, Person>()
        post.lines.takeLast(MAX_LINES).forEach { line ->
            val who = people.getOrPut(line.authorId) {
                Person.Builder().setName(line.authorName).setKey(line.authorId).build()
            }
            style.addMessage(line.text, line.atMs, who)
        }
        val b = NotificationCompat.Builder(context, "pose-talk-messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openIntent())
            // Clearing it from the shade reports the seq it was built from.
            .setDeleteIntent(dismissIntent(post.atMostSeq))
            .also { if (post.silent) it.setSilent(true) }
        return b.build()
    }

    /** Tap → the MainActivity Talk screen. [group] pins the chat group to open
     *  (schedule checkpoints); chat notifications leave it null (plain open). */
    private fun openIntent(group: String? = null): PendingIntent {
        // Android 12 and later require an explicit mutability flag. UPDATE_CURRENT refreshes the
        // extras of a matching pending intent.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // A group maps to 65536 + (hash & 0xFFFF), so 65536..131071, always above 11 and 12. Two
        // groups with the same low bits still differ by their data URI below.
        val req = if (group == null) REQUEST_OPEN else REQUEST_SCHEDULE_BASE + (group.hashCode() and 0xFFFF)
        val intent = Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN_TALK)
        // A per-group open gets its own data URI so different groups never collapse
        // into one pending intent, and carries the group as an extra.
        if (group != null) {
            intent.data = Uri.Builder().scheme("pose").authority("chat").appendPath(group).build()
            intent.putExtra(EXTRA_OPEN_GROUP, group)
        }
        // With SINGLE_TOP, a MainActivity already on top receives the intent instead of a new
        // instance being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_OPEN_TALK, true)
        return PendingIntent.getActivity(context, req, intent, flags)
    }

    /** Fires when the notification is swiped away. Carries the seq it was based on
     *  so a newer one isn't mistaken for this. */
    private fun dismissIntent(atMostSeq: Long): PendingIntent {
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val intent = Intent(context, TalkNotifyReceiver::class.java)
            .setAction(TalkNotifyReceiver.ACTION_DISMISSED)
            .putExtra(TalkNotifyReceiver.EXTRA_SEQ, atMostSeq)
        // A fixed request code with UPDATE_CURRENT means every build rewrites the seq of the one
        // dismiss intent, which matches the single entry under 1004.
        return PendingIntent.getBroadcast(context, REQUEST_DISMISS, intent, flags)
    }

    companion object {
        private const val REQUEST_OPEN = 11
        private const val REQUEST_DISMISS = 12
        /** Base request code for the per-group tap intent; offset so it can't
         *  collide with [REQUEST_OPEN] / [REQUEST_DISMISS]. */
        private const val REQUEST_SCHEDULE_BASE = 65536
        /** Extra a per-group checkpoint notification carries to pin its chat group. */
        const val EXTRA_OPEN_GROUP = "video.pose.app.extra.OPEN_TALK_GROUP"
        /** Recent lines worth rendering. */
        const val MAX_LINES = 8
        const val ACTION_OPEN_TALK = "video.pose.app.action.OPEN_TALK"
        const val EXTRA_OPEN_TALK = "video.pose.app.extra.OPEN_TALK"

        /** The checkpoint title: the activity name and its minutes. */
        fun checkpointTitle(activity: String, minutes: Int): String =
            t(
                "{name} · {m} min",
                "{name} · {m} 分钟",
                "name" to activity, "m" to minutes,
            )
    }
}
