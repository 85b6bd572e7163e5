package video.pose.app.chat

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Manages one windowed alarm — the next schedule checkpoint — so due alarms fire even when the app
 * is closed.
 */
class ScheduleAlarmScheduler(private val context: Context) {

  /** Every call is best-effort: a null time cancels the alarm, and nothing here must throw into
   *  the app or a broadcast receiver. */
  fun arm(atMs: Long?) {
    try {
      // With no AlarmManager, nothing is armed or cancelled.
      val am = context.getSystemService(AlarmManager::class.java) ?: return
      // The same request code, intent and flags give the same PendingIntent, so cancel matches it
      // and setWindow replaces the earlier alarm. At most one alarm is armed.
      val pending = pendingIntent()
      // The alarm may fire anywhere from atMs to atMs + 60 000 ms. Because RTC_WAKEUP follows
      // wall-clock time, clock changes shift it.
      if (atMs == null) am.cancel(pending)
      else am.setWindow(AlarmManager.RTC_WAKEUP, atMs, WINDOW_MS, pending)
    } catch (e: Throwable) {
      Log.w("posevideo", "schedule alarm refused: ${e.message}")
    }
  }

  /**
   * Builds the [PendingIntent] that broadcasts to [ScheduleAlarmReceiver].
   *
   * @return a [PendingIntent.FLAG_UPDATE_CURRENT] and [PendingIntent.FLAG_IMMUTABLE] broadcast
   */
  private fun pendingIntent(): PendingIntent = PendingIntent.getBroadcast(
    context,
    REQUEST_ALARM,
    Intent(context, ScheduleAlarmReceiver::class.java).setAction(ScheduleAlarmReceiver.ACTION_FIRE),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )

  companion object {
    private const val REQUEST_ALARM = 31

    /** Length of the delivery window starting at the requested time. */
    const val WINDOW_MS = 60_000L
  }
}
