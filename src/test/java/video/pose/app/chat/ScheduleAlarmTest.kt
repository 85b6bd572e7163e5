package video.pose.app.chat

import android.app.AlarmManager
import android.app.Application
import androidx.room.Room
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.camera.AppSettings
import video.pose.app.interval.PoseV2Database
import video.pose.app.summary.DaySummariesSurface
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64

/** A schedule sent for tomorrow arms the alarm at its first coach checkpoint. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScheduleAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).allowMainThreadQueries().build()
    private val me = "dev_" + "a1".repeat(16)
    private val key = Crypto.generateP256KeyPair()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = ChatStore(db.chatDao(), me, Files.createTempDirectory("chat").toFile())

    /** The server's side: this phone owns channel g. */
    private val remote = object : ChatRemote {
        val state = ChatGroupState("g", 1L, ChatMember(me, "account", null, key.publicSpki.toBase64()), emptyList(), emptyList(), null, null, 0L)
        override suspend fun group() = ChatAnswer.Value(state)
        override suspend fun select(group: String) = ChatAnswer.Value(state)
        override suspend fun feed(after: Long, waitMs: Long): ChatAnswer<ChatFeedPage> = ChatAnswer.Unavailable
        override suspend fun pushMessages(liveMs: Long, messages: List<ChatPushMessage>): ChatAnswer<List<ChatPushResult>> = ChatAnswer.Unavailable
        override suspend fun putChunk(id: String, idx: Int, bytes: ByteArray, auCount: Int, sig: String, liveMs: Long) = ChatPut.Accepted
        override suspend fun putEnd(id: String, endJson: String, endSig: String) = ChatPut.Accepted
        override suspend fun tts(text: String): ChatAnswer<TtsClip> = ChatAnswer.Unavailable
        override suspend fun voiceState(id: String, from: Int): ChatAnswer<ChatVoiceInventory> = ChatAnswer.Unavailable
        override suspend fun getChunk(id: String, idx: Int): ChatPayload = ChatPayload.Absent
        override suspend fun putBlob(blobId: String, mime: String, sha256: String?, bytes: ByteArray) = ChatPut.Accepted
        override suspend fun getBlob(blobId: String): ChatBlobPayload = ChatBlobPayload.Absent
    }
    private val summaries = DaySummariesSurface.http({ false }, "https://app.example/media/v4", { "" }, scope,
        MutableStateFlow("original"), MutableStateFlow("en"), {}, {}, emptyFlow(), app.getSharedPreferences("summary", 0), { null }, { "" })
    private val graph = ChatGraph(app, me, store, remote, AppSettings(app), { key }, summaries, scope)

    @After fun close() {
        graph.close()
        scope.cancel()
        db.close()
    }

    @Test fun scheduleForTomorrowArmsItsFirstCoachCheckpoint() = runBlocking {
        graph.sync.loadRoster()
        graph.start()
        val start = (System.currentTimeMillis() / 60_000L + 24 * 60) * 60_000L
        val blocks = listOf(
            ChatSchedule.Activity("Drills", 15, ChatSchedule.Type.PRACTICE),
            ChatSchedule.Activity("Feedback", 10, ChatSchedule.Type.COACH),
        )
        assertNotNull(graph.composer!!.sendSchedule(ChatSchedule.Schedule("Tomorrow", start, "UTC", blocks), store.groupSelection()))
        graph.schedulePass(fire = false)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        assertEquals(start + 15 * 60_000L, alarm!!.triggerAtTime)
    }
}
