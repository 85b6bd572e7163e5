package video.pose.app

import android.app.AlarmManager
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

/** A channel's schedule as the app keeps it: after a boot, the alarm receiver arms the next coach checkpoint. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ScheduleAlarmTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aBootArmsTheFirstCoachCheckpointOfTomorrowsSchedule() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        run.call { createChannel(chat, chat.openTalk(), "Court 1", chat.creationIdentity()!!) }
        val start = (System.currentTimeMillis() / 60_000L + 24 * 60) * 60_000L
        val blocks = listOf(ChatSchedule.Activity("Drills", 15, ChatSchedule.Type.PRACTICE), ChatSchedule.Activity("Feedback", 10, ChatSchedule.Type.COACH))
        assertNotNull(run.call { chat.composer!!.sendSchedule(ChatSchedule.Schedule("Tomorrow", start, "UTC", blocks), chat.store.groupSelection()) })
        val alarms = shadowOf(run.app.getSystemService(AlarmManager::class.java))
        run.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        run.until { alarms.peekNextScheduledAlarm()?.triggerAtTime == start + 15 * 60_000L }
    }
}
