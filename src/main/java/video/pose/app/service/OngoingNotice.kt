package video.pose.app.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import video.pose.app.MainActivity
import video.pose.app.R
import video.pose.app.ui.t
import java.util.EnumMap

/**
 * The one ongoing card shared by the app's services. It shows the most important
 * current state among the cards its owners hold.
 */
object OngoingNotice {
    /** Which service owns a card. */
    enum class Owner { POSE, TALK }

    /** How important a standing state is. Higher wins the card. */
    enum class Rank { STANDBY, LISTENING, CALL, RECORDING }

    /** Rank as saved on a card, so it is known even once posted. */
    const val RANK = "video.pose.app.ongoingRank"

    /**
     * Ranks are saved by ordinal, so reordering Rank changes how cards already posted are read. A
     * missing or unknown value reads as RECORDING and wins.
     */
    fun ranked(builder: Notification.Builder, rank: Rank): Notification.Builder =
        builder.addExtras(Bundle().apply { putInt(RANK, rank.ordinal) })

    /** A saved rank, or [Rank.RECORDING] when none is saved. */
    fun rankOf(card: Notification): Rank =
        Rank.entries.getOrNull(
            card.extras?.getInt(RANK, Rank.RECORDING.ordinal) ?: Rank.RECORDING.ordinal,
        ) ?: Rank.RECORDING

    private val cards = EnumMap<Owner, Notification>(Owner::class.java)

    /** The last call card seen on screen. */
    private var lastCall: Notification? = null

    /** Set while a call is in progress. */
    private var callActive = false

    /** Whether a call card still on screen belongs to a call that is still held. */
    @Volatile
    var callHeld: (() -> Boolean)? = null

    private fun callMayHold(): Boolean {
        if (callActive) return true
        // An unknown answer counts as held.
        return runCatching { callHeld?.invoke() }.getOrNull() ?: true
    }

    /** The card to post for [own], folded into whatever else is standing. */
    @Synchronized
    fun shown(context: Context, owner: Owner, own: Notification): Notification {
        // Any failure falls back to posting own unchanged.
        return runCatching {
            // Fold from a copy including [own]: nothing is committed here.
            val after = cards.toMutableMap().apply { put(owner, own) }
            // after always holds own, so top is never null here.
            var result = top(after)!!
            // A card below a call may be covered by the call card that is actually up.
            if (rankOf(result) < Rank.CALL) {
                var live = live(context)
                if (callActive) {
                    // In a call, a lower card that is up is ignored. A call card, or one ranked
                    // higher, stays; otherwise the folded card is used.
                    if (live?.let(::rankOf)?.let { it < Rank.CALL } == true) live = null
                    result = live ?: result
                } else {
                    val k = live
                    // Outside a call, a call card still up is kept while its call may hold.
                    result = if (k != null && rankOf(k) == Rank.CALL && callMayHold()) {
                        k
                    } else {
                        result
                    }
                }
            }
            result
        }.getOrNull() ?: own
    }

    /** Record [own] without posting it. */
    @Synchronized
    fun held(owner: Owner, own: Notification) {
        cards[owner] = own
    }

    /** Repost [own] if [owner] already holds a card. */
    @Synchronized
    fun post(context: Context, owner: Owner, own: Notification) {
        // Only held adds an owner, so this ignores owners without a card.
        if (!cards.containsKey(owner)) return
        cards[owner] = own
        show(context)
    }

    /** [owner] is gone: show what is left, or cancel the card when nothing is. */
    @Synchronized
    fun leave(context: Context, owner: Owner) {
        if (cards.remove(owner) == null) return
        // While a call is active the card is not cancelled, since the call card shares
        // Notifications.ID.
        if (cards.isNotEmpty()) show(context) else if (!callActive) runCatching {
            context.getSystemService(NotificationManager::class.java)?.cancel(Notifications.ID)
        }
    }

    /** A call starting or ending. When it ends, the owners' top card is shown again. */
    @Synchronized
    fun call(context: Context, active: Boolean) {
        // Starting a call posts nothing. Ending one forgets the remembered call card and forces
        // the owners' top card over any call card still up.
        callActive = active
        if (!active) {
            lastCall = null
            show(context, callEnded = true)
        }
    }

    /** Whether a call card may be drawn: yes unless a card ranked above a call is up. */
    fun callMayPaint(context: Context): Boolean = runCatching {
        // With no card up, or none readable, a call card may be drawn.
        live(context)?.let(::rankOf)?.let { it <= Rank.CALL } ?: true
    }.getOrDefault(true)

    /** The card that is up if it ranks above a call, else [own]. */
    fun overCall(context: Context, own: Notification): Notification = runCatching {
        live(context)?.takeIf { rankOf(it) > Rank.CALL } ?: own
    }.getOrDefault(own)

    /** The most important card standing, or null. */
    private fun top(held: Map<Owner, Notification>): Notification? =
        held.values.maxByOrNull { rankOf(it).ordinal }

    /** The card standing in the shade right now, of ours. */
    private fun live(context: Context): Notification? {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return null
        // Only the card under Notifications.ID counts.
        return manager.activeNotifications?.firstOrNull { it.id == Notifications.ID }?.notification
    }

    private fun show(context: Context, callEnded: Boolean = false) {
        // Nothing held means nothing is posted.
        val next = top(cards) ?: return
        val live = if (rankOf(next) < Rank.CALL) runCatching { live(context) }.getOrNull() else null
        val fact = run {
            val k = live
            if (k == null || rankOf(k) != Rank.CALL) {
                return@run false
            }
            // Remembered so it can be reposted during a call once it is gone from the shade.
            lastCall = k
            true
        }
        // A card below a call does not replace a call card that is still up.
        val result = if (rankOf(next) < Rank.CALL) {
            // In a call, a call card that is up is left alone. Otherwise the remembered call card
            // is reposted, or next when there is none.
            if (callActive) {
                if (fact) return
                lastCall ?: next
            } else if (fact && !callEnded && callMayHold()) {
                return
            } else {
                next
            }
        } else {
            next
        }
        runCatching { context.getSystemService(NotificationManager::class.java)?.notify(Notifications.ID, result) }
    }

    fun callCard(context: Context): Notification {
        // Marked CALL so show and shown keep lower cards from replacing it while it is up.
        return ranked(Notification.Builder(context, Notifications.CHANNEL), Rank.CALL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Pose Video")
            .setContentText(t("In a call", "通话中"))
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            // Sorted first among the app's cards.
            .setSortKey("0")
            .setContentIntent(
                PendingIntent.getActivity(
                    context, 0,
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    }

    /** Clears all state; for tests. */
    @Synchronized
    internal fun resetForTest() {
        cards.clear()
        callActive = false
        lastCall = null
        callHeld = null
    }
}
