package video.pose.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.ChatMeta
import video.pose.app.chat.ChatPushMessage
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.HttpChat
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64

/** The Chat tab's conversation, as a user signed in on the login gate reaches it from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class TalkConversationTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /** Another member's phone (Bob's, or the one named [id]): its key and token at the server. */
    private inner class Bob(val id: String = "dev_" + "b2".repeat(16)) {
        val key = Crypto.generateP256KeyPair()
        val token = post("/devices", """{"owner":"$id","publicKeySpki":"${key.publicSpki.toBase64()}"}""", null)["token"]!!.jsonPrimitive.content
        private var seq = 0L

        /** Bob's channel [name] and an invite code to it. */
        fun channel(name: String): Pair<String, String> {
            val group = post("/chat/groups", """{"name":"$name","requestId":"r1"}""", token)["group"]!!.jsonPrimitive.content
            return group to post("/chat/invite", """{"group":"$group"}""", token)["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        }

        /** Bob's text in [group], signed as his composer signs it. */
        fun says(group: String, text: String) {
            val envelope = ChatEnvelope.Envelope(id = "m_%016x".format(++seq), group = group, from = id, epoch = "e1", seq = seq,
                sentAtMs = System.currentTimeMillis(), kind = "text", text = text)
            run.call { HttpChat(run.server.url + "/media/v4", { token })
                .pushMessages(0, listOf(ChatPushMessage(envelope.id, ChatEnvelope.encode(envelope), ChatEnvelope.signEnvelope(key, envelope)))) }
        }

        /** Bob's voice message in [group]: its envelope, one chunk and its signed end. */
        fun speaks(group: String) {
            val chat = HttpChat(run.server.url + "/media/v4", { token })
            val envelope = ChatEnvelope.Envelope(id = "m_%016x".format(++seq), group = group, from = id, epoch = "e1", seq = seq,
                sentAtMs = System.currentTimeMillis(), kind = "voice", voice = ChatEnvelope.Voice("opus", 48_000, 1, 16_000, 15, 312))
            run.call { chat.pushMessages(0, listOf(ChatPushMessage(envelope.id, ChatEnvelope.encode(envelope), ChatEnvelope.signEnvelope(key, envelope)))) }
            val bytes = byteArrayOf(0x08, 0x11)
            run.call { chat.putChunk(envelope.id, 0, bytes, 1, ChatEnvelope.signChunk(key, group, envelope.id, id, 0, 1, bytes), 0) }
            val end = ChatEnvelope.End(1, envelope.id, group, id, 1, 1, 20, "complete", listOf(ChatEnvelope.sha256Hex(bytes)))
            run.call { chat.putEnd(envelope.id, ChatEnvelope.encodeEnd(end), ChatEnvelope.signEnd(key, end)) }
        }

        /** Bob's [schedule] in [group], signed as his composer signs it. */
        fun schedules(group: String, schedule: ChatSchedule.Schedule) {
            val envelope = ChatEnvelope.Envelope(id = "m_%016x".format(++seq), group = group, from = id, epoch = "e1", seq = seq,
                sentAtMs = System.currentTimeMillis(), kind = "schedule", schedule = ChatSchedule.scheduleBody(schedule))
            run.call { HttpChat(run.server.url + "/media/v4", { token })
                .pushMessages(0, listOf(ChatPushMessage(envelope.id, ChatEnvelope.encode(envelope), ChatEnvelope.signEnvelope(key, envelope)))) }
        }

        fun feed(): String = get("/chat/feed?after=0&wait=0", token)

        /** Bob's [emoji] reaction in [group] to message [target] of device [to]. */
        fun reacts(group: String, target: String, to: String, emoji: String) {
            val envelope = ChatEnvelope.Envelope(id = "m_%016x".format(++seq), group = group, from = id, epoch = "e1", seq = seq,
                sentAtMs = System.currentTimeMillis(), kind = "react", react = ChatMeta.reactBody(target, to, emoji))
            run.call { HttpChat(run.server.url + "/media/v4", { token })
                .pushMessages(0, listOf(ChatPushMessage(envelope.id, ChatEnvelope.encode(envelope), ChatEnvelope.signEnvelope(key, envelope)))) }
        }
    }

    private fun post(path: String, body: String, token: String?): JsonObject =
        Json.parseToJsonElement(run.send("POST", "/media/v4$path", token, body.encodeToByteArray())).jsonObject

    private fun get(path: String, token: String?): String = run.send("GET", "/media/v4$path", token)

    /** Signed in on the login gate as ann@example.com, on the Chat tab. */
    private fun signedInOnChat(): MainActivity {
        val activity = run.signedIn()
        run.until { "Chat" in run.text() }
        run.click("Chat")
        return activity
    }

    /** Signed in on the Chat tab, with channel [name] made there through New Channel, open. */
    private fun channelOnChat(name: String): MainActivity {
        val activity = signedInOnChat()
        step { "New Channel" in run.text() }
        run.click("New Channel")
        step { "New channel" in run.text() }
        run.type(name)
        run.click("Create")
        step { "Message" in run.text() }
        step { name in run.text() && "Message" in run.text() }
        return activity
    }

    /**
     * As [AppRun.turning], laying out the screen as a frame would: the conversation's list and bar compose their
     * rows as they are laid out, and its screens animate without end.
     */
    private fun step(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()}" }
            Snapshot.sendApplyNotifications()
            run.turnDue()
            run.layOut()
        }
    }

    /** Types [text] into the composer and sends it; answers once the server has it. */
    private fun send(text: String) {
        run.type(text)
        step { run.draft() == text }
        run.click("Send")
        step { text in run.text() && run.draft() == "" }
        run.until(45_000) { text in ownFeed() }
    }

    private fun ownFeed(): String = get("/chat/feed?after=0&wait=0", run.graph.existingMount()!!.namespace.records.value!!.credential)

    /** The descriptions the screen shows (icons, pictures). */
    private fun described(): List<String> = run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** The text field that shows [label], or is described so (the start dialog's hour and minutes). */
    private fun field(label: String): SemanticsNode = run.nodes().first { n -> SemanticsActions.SetText in n.config &&
        (n.shown() == label || label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) }

    private fun SemanticsNode.shown() = config.getOrNull(SemanticsProperties.EditableText)?.text

    private fun SemanticsNode.set(value: String) = checkNotNull(config[SemanticsActions.SetText].action).invoke(AnnotatedString(value))

    /** Long-presses the message (or row) that shows [label]. */
    private fun longClick(label: String) {
        val node = run.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            .firstNotNullOf { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnLongClick in it.config } }
        checkNotNull(node.config[SemanticsActions.OnLongClick].action).invoke()
    }

    /** Opens [message]'s menu and chooses [choice]. */
    private fun menu(message: String, choice: String) {
        longClick(message)
        step { choice in run.text() }
        run.click(choice)
    }

    /** Joins the channel of invite [code] from the Chat tab's Join a Channel, which ends on its conversation. */
    private fun joinOnChat(code: String, name: String) {
        step { "Join a Channel" in run.text() }
        run.click("Join a Channel")
        step { "Enter Invite Code" in run.text() }
        run.click("Enter Invite Code")
        step { "Join a channel" in run.text() }
        run.type(code)
        step { name in run.text() && "Message" in run.text() }
    }

    @Test fun anotherMembersTextShowsInTheChannelAndTextsSentThereReachIt() {
        val bob = Bob()
        val (group, code) = bob.channel("Court 1")
        signedInOnChat()
        joinOnChat(code, "Court 1")
        bob.says(group, "warm up at five")
        step { "warm up at five" in run.text() }
        for (text in listOf("see you there", "bringing the cones")) {
            run.type(text)
            run.click("Send")
            step { text in run.text() }
        }
        // The push loop waits out its backoff (up to 30 s) after a failed push before it tries again.
        run.until(45_000) { bob.feed().let { "see you there" in it && "bringing the cones" in it } }
    }

    @Test fun aMessageQuotedInTheChannelIsSentWithItsQuote() {
        channelOnChat("Court 1")
        send("warm up at five")
        menu("warm up at five", "Quote")
        step { "Remove quote" in described() }
        send("see you there")
        // The quote shows over the answer ("Me" and the quoted words), and went with it to the server.
        step { "Me" in run.text() && run.text().count { it == "warm up at five" } == 2 }
        check("\"quote\"" in ownFeed().replace("\\\"", "\""))
    }

    @Test fun aReactionChosenOnAMessageShowsUnderIt() {
        channelOnChat("Court 1")
        send("warm up at five")
        menu("warm up at five", "\uD83D\uDC4D")
        run.until(30_000) { "\uD83D\uDC4D 1" in run.text() }
    }

    @Test fun anotherMembersReactionsToTwoOfMyMessagesEachPostOneNotification() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val bob = Bob()
        val (group, code) = bob.channel("Court 1")
        signedInOnChat()
        joinOnChat(code, "Court 1")
        send("warm up at five")
        send("see you there")
        val chat = run.graph.chat.value!!
        val mine = chat.openTalk().model.value.rows.filter { it.own }.associate { it.text to it.id }
        val notices = shadowOf(run.app.getSystemService(NotificationManager::class.java))
        val reacted = { notices.allNotifications.mapNotNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }.filter { "reacted" in it } }
        bob.reacts(group, mine.getValue("warm up at five"), chat.deviceId, "\uD83D\uDC4D")
        step { reacted() == listOf("\uD83D\uDC4D reacted to your message") }
        // Taken down, it isn't posted again as more arrives; Bob's reaction to the other message posts its own.
        run.app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        bob.says(group, "on my way")
        step { "on my way" in run.text() }
        bob.reacts(group, mine.getValue("see you there"), chat.deviceId, "\u2764\uFE0F")
        step { reacted() == listOf("\u2764\uFE0F reacted to your message") }
    }

    @Test fun anOwnMessageEditedInTheChannelShowsItsNewText() {
        channelOnChat("Court 1")
        send("warm up at five")
        menu("warm up at five", "Edit")
        step { "Edit message" in run.text() }
        run.type("warm up at six")
        run.click("Send")
        run.until(30_000) { "warm up at six" in run.text() && "warm up at five" !in run.text() }
    }

    @Test fun anOwnMessageChosenForEditingTakesWhatIsTypedAtItsEnd() {
        channelOnChat("Court 1")
        send("warm up at five")
        send("ok")
        menu("warm up at five", "Edit")
        step { "Edit message" in run.text() }
        val field = run.nodes().first { SemanticsActions.InsertTextAtCursor in it.config }
        checkNotNull(field.config[SemanticsActions.InsertTextAtCursor].action).invoke(AnnotatedString(" sharp"))
        step { run.draft() == "warm up at five sharp" }
    }

    @Test fun aMessageWithdrawnFromTheChannelLeavesIt() {
        channelOnChat("Court 1")
        send("wrong channel")
        menu("wrong channel", "Delete")
        run.until(30_000) { "wrong channel" !in run.text() }
    }

    @Test fun aPinnedMessageShowsOverTheChannel() {
        channelOnChat("Court 1")
        send("warm up at five")
        menu("warm up at five", "Pin")
        run.until(30_000) { "\uD83D\uDCCC warm up at five" in run.text() }
    }

    @Test fun aPicturePickedThroughTheSystemPickerIsSentToTheChannel() {
        val activity = channelOnChat("Court 1")
        // The picture the system picker hands back, behind a content URI.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            .toByteArray()
        val uri = Uri.parse("content://media/picker/0/photo/7")
        shadowOf(run.app.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
        run.click("Attach")
        step { "Picture" in run.text() }
        run.click("Picture")
        // The system picker's intent (past the permissions asked at the first start).
        lateinit var asked: org.robolectric.shadows.ShadowActivity.IntentForResult
        step { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == MediaStore.ACTION_PICK_IMAGES }?.also { asked = it } != null }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        step { "Remove" in described() }
        run.click("Send")
        step { "[Picture]" in described() }
        run.until(45_000) { "\"picture\"" in ownFeed().replace("\\\"", "\"") }
    }

    @Test fun aScheduleMadeInTheChannelShowsThereAndItsAlarmNotifiesAtItsTime() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The phone's clock shows 24-hour time, so the start dialog asks an hour and a minute alone.
        Settings.System.putString(run.app.contentResolver, Settings.System.TIME_12_24, "24")
        channelOnChat("Court 1")
        run.click("Attach")
        step { "Schedule" in run.text() }
        run.click("Schedule")
        step { "New schedule" in run.text() }
        // A template of its own: a minute of drills, then the coach's feedback.
        run.click("Template")
        step { "New template" in run.text() }
        run.click("New template")
        step { "Add block" in run.text() }
        field("New template").set("Short drills")
        field("10").set("1")
        run.click("Coach attention")
        step { "Independent practice" in run.text() }
        run.click("Add block")
        step { "11m · 10m coaching" in run.text() }
        run.click("Save")
        step { "Add block" !in run.text() && "Short drills" in run.text() }
        run.click("Short drills")
        step { "New schedule" in run.text() }
        // It starts at the next whole minute that leaves time to send it.
        val start = ZonedDateTime.now().plusSeconds(75).truncatedTo(ChronoUnit.MINUTES)
        run.click("Start")
        step { "Start time" in run.text() }
        // The sheet's start is tomorrow's past 23:30.
        if (start.toLocalDate() == LocalDate.now() && run.text().let { it[it.indexOf("‹") + 1] } != "Today") run.click("‹")
        val (hour, minute) = "%02d".format(start.hour) to "%02d".format(start.minute)
        field("for hour").set(hour)
        field("for minutes").set(minute)
        step { field("for hour").shown() == hour && field("for minutes").shown() == minute }
        run.click("OK")
        step { "Start time" !in run.text() }
        run.click("Send")
        step { "New schedule" !in run.text() && "Short drills" in run.text() }
        run.until(45_000) { "\"schedule\"" in ownFeed().replace("\\\"", "\"") }
        // Its alarm is armed for the feedback, and goes off then as AlarmManager sends it.
        val at = start.plusMinutes(1).toInstant().toEpochMilli()
        val alarms = shadowOf(run.app.getSystemService(AlarmManager::class.java))
        run.until { alarms.peekNextScheduledAlarm()?.triggerAtTime == at }
        run.until(150_000) { System.currentTimeMillis() >= at }
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        val notices = shadowOf(run.app.getSystemService(NotificationManager::class.java))
        run.until { notices.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Feedback · 10 min" } }
    }

    @Test fun aScheduleAnotherPhoneOfThisAccountPostsIsManagedHereAndArmsItsAlarm() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Settings.System.putString(run.app.contentResolver, Settings.System.TIME_12_24, "24")
        val bob = Bob()
        val (group, code) = bob.channel("Court 1")
        signedInOnChat()
        // Ann's other phone signs in to her account with the code mailed to her, and joins Bob's channel.
        val phone = Bob("dev_" + "a3".repeat(16))
        val principal = Json.parseToJsonElement(get("/account/principal", phone.token)).jsonObject["principal"]!!
        post("/account/email/code", """{"identifier":"ann@example.com","purpose":"sign-in"}""", phone.token)
        post("/account/email/verify",
            """{"identifier":"ann@example.com","code":"${run.server.lastCode("ann@example.com")}","expectedPrincipal":$principal}""", phone.token)
        post("/chat/join", """{"code":"$code"}""", phone.token)
        joinOnChat(code, "Court 1")
        // Her schedule there: a minute of drills, then the coach's feedback.
        val start = ZonedDateTime.now().plusSeconds(90).truncatedTo(ChronoUnit.MINUTES)
        val blocks = listOf(ChatSchedule.Activity("Drills", 1, ChatSchedule.Type.PRACTICE), ChatSchedule.Activity("Feedback", 10, ChatSchedule.Type.COACH))
        phone.schedules(group, ChatSchedule.Schedule("Short drills", start.toInstant().toEpochMilli(), "UTC", blocks))
        step { "Schedule options" in described() }
        val alarms = shadowOf(run.app.getSystemService(AlarmManager::class.java))
        run.until { alarms.peekNextScheduledAlarm()?.triggerAtTime == start.plusMinutes(1).toInstant().toEpochMilli() }
        // Its start moved five minutes on from here.
        val moved = start.plusMinutes(5)
        run.click("Schedule options")
        step { "Edit start time" in run.text() }
        run.click("Edit start time")
        step { "Start time" in run.text() }
        if (moved.toLocalDate() != start.toLocalDate()) run.click("›")
        val (hour, minute) = "%02d".format(moved.hour) to "%02d".format(moved.minute)
        field("for hour").set(hour)
        field("for minutes").set(minute)
        step { field("for hour").shown() == hour && field("for minutes").shown() == minute }
        run.click("OK")
        run.until(45_000) { "\"reschedule\"" in ownFeed().replace("\\\"", "\"") }
        run.until { alarms.peekNextScheduledAlarm()?.triggerAtTime == moved.plusMinutes(1).toInstant().toEpochMilli() }
    }

    @Test fun anotherMembersTypingShowsOnceAndStaysGoneAfterTheirMessage() {
        val bob = Bob()
        val (group, code) = bob.channel("Court 1")
        signedInOnChat()
        joinOnChat(code, "Court 1")
        send("see you there")
        val bobs = HttpChat(run.server.url + "/media/v4", { bob.token })
        run.call { bobs.signalTyping(group) }
        step { run.text().any { it.endsWith("is typing…") } }
        bob.says(group, "on my way")
        step { "on my way" in run.text() && run.text().none { it.endsWith("is typing…") } }
        // Bob reads through his message: the page that brings his read under mine brings his old typing no more.
        run.call { bobs.postRead(group, 1_000) }
        step { "Read" in described() }
        check(run.text().none { it.endsWith("is typing…") })
    }

    @Test fun shareReadReceiptsTurnedOffAndOnInSettingsShowEachTapAndReachTheServer() {
        channelOnChat("Court 1")
        run.click("Settings")
        step { "Recycle bin" in run.text() }
        run.clickLast("Chat")
        // On at the server, as the conversation pulled it.
        step { shareReadSwitch() == ToggleableState.On }
        run.click("Share read receipts")
        step { shareReadSwitch() == ToggleableState.Off && "false" in ownSettings() }
        run.click("Share read receipts")
        step { shareReadSwitch() == ToggleableState.On && "true" in ownSettings() }
    }

    private fun shareReadSwitch(): ToggleableState? = run.nodes()
        .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Share read receipts" } }
        ?.let { n -> generateSequence(n) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) } }

    private fun ownSettings(): String = get("/chat/settings", run.graph.existingMount()!!.namespace.records.value!!.credential)

    @Test fun aMessageRestoredFromTheRecentlyDeletedBinComesBackToTheChannel() {
        val activity = channelOnChat("Court 1")
        send("wrong channel")
        menu("wrong channel", "Delete")
        run.until(30_000) { "wrong channel" !in run.text() }
        // The channel bar's Settings holds the recycle bin, where the channel's deleted messages wait.
        run.click("Settings")
        step { "Recycle bin" in run.text() }
        run.click("Recycle bin")
        step { "wrong channel" in run.text() }
        run.click("wrong channel")
        run.click("Restore")
        step { "wrong channel" !in run.text() }
        activity.onBackPressedDispatcher.onBackPressed()
        step { "Recycle bin" in run.text() }
        activity.onBackPressedDispatcher.onBackPressed()
        step { "wrong channel" in run.text() }
    }

    @Test fun aCallOfTheChannelShowsAmongItsMessages() {
        val bob = Bob()
        val (group, code) = bob.channel("Court 1")
        signedInOnChat()
        joinOnChat(code, "Court 1")
        // Bob calls the channel, which shows his call live, and hangs up before anyone answers.
        val call = post("/calls/start", """{"group":"$group","requestId":"c1"}""", bob.token)["call"]!!.jsonObject["callId"]!!.jsonPrimitive.content
        step { "Join" in run.text() }
        post("/calls/$call/leave", """{"connectionGeneration":1}""", bob.token)
        step { run.text().any { it.endsWith("Voice call \u00b7 1 min") } }
    }

    @Test fun aVoiceMessagesTranscriptShowsUnderIt() {
        val bob = Bob()
        val (group, code) = bob.channel("Court 1")
        signedInOnChat()
        joinOnChat(code, "Court 1")
        bob.speaks(group)
        run.until(30_000) { run.text().any { it.startsWith("Voice message:") } }
    }

    @Test fun aRowGrowingAtTheBottomOfTheChannelStaysFullyInView() {
        val bob = Bob()
        val (group, code) = bob.channel("Court 1")
        signedInOnChat()
        joinOnChat(code, "Court 1")
        // More of Bob's texts than the screen holds, then his voice message, whose transcript shows under it once made.
        repeat(25) { bob.says(group, "drill ${it + 1}") }
        step { "drill 25" in run.text() }
        bob.speaks(group)
        step { run.text().any { it.startsWith("Voice message:") } }
        // The conversation follows the grown row to its end: its transcript shows whole at the bottom.
        val list = { run.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("Voice message:") } }
            .let { n -> generateSequence(n) { it.parent }.first { SemanticsProperties.VerticalScrollAxisRange in it.config } }
            .config[SemanticsProperties.VerticalScrollAxisRange] }
        step { list().let { it.maxValue() > 0f && it.value() >= it.maxValue() } }
    }

    @Test fun anotherMembersTextShowsTranslatedWhileChatTranslationsAreOn() {
        val bob = Bob()
        val (group, code) = bob.channel("Court 1")
        signedInOnChat()
        joinOnChat(code, "Court 1")
        // As Settings > Translation's "Show Chat translations" turns them on.
        run.graph.appSettings.setTalkTranslate(true)
        bob.says(group, "warm up at five")
        run.until(30_000) { run.text().any { it.startsWith("[") && it.endsWith("] warm up at five") } }
    }
}
