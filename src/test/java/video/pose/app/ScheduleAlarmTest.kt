package video.pose.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.createChannel

/** A channel's schedule as the app keeps it: the alarm receiver arms the next coach checkpoint after a boot and posts it when it fires. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ScheduleAlarmTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aBootArmsTheNextCoachCheckpointAndItsAlarmPostsIt() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        run.call { createChannel(chat, chat.openTalk(), "Court 1", chat.creationIdentity()!!) }
        // The feedback block starts 3 s from now.
        val start = System.currentTimeMillis() - 60_000L + 3_000L
        val blocks = listOf(ChatSchedule.Activity("Drills", 1, ChatSchedule.Type.PRACTICE), ChatSchedule.Activity("Feedback", 10, ChatSchedule.Type.COACH))
        assertNotNull(run.call { chat.composer!!.sendSchedule(ChatSchedule.Schedule("Today", start, "UTC", blocks), chat.store.groupSelection()) })
        val alarms = shadowOf(run.app.getSystemService(AlarmManager::class.java))
        run.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        run.until { alarms.peekNextScheduledAlarm()?.triggerAtTime == start + 60_000L }
        Thread.sleep(3_500)
        val notices = shadowOf(run.app.getSystemService(NotificationManager::class.java))
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        // Posted beside talk's listening card (Listening is on while the channel is open).
        run.until { notices.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Feedback · 10 min" } }
    }
}
