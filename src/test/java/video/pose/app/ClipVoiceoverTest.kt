package video.pose.app

import android.media.AudioTrack
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Voice-overs made over a take of this phone's album reach it through the voice-overs' sync and show in the player under
 * their creators' names, playing with their transcript.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ClipVoiceoverTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /**
     * The account of [token] leaves voice-over [id] over cam1's take of run r1 (1 s, the clip playing from its start) on the server,
     * with [caption] as its thread's words; [audio] and [timeline] (its length [durationMs]) as given.
     */
    private fun voiceover(token: String, id: String, caption: String? = null, audio: ByteArray = ByteArray(2_000) { (it % 7).toByte() },
                          durationMs: Long = 1_000, timeline: String = "[0,\"at\",\"cam1\",\"st1\",0,1,1]") {
        val mount = run.graph.existingMount()!!
        val sha = MessageDigest.getInstance("SHA-256").digest(audio).toHexString()
        val c = URL(run.server.url + "/media/v4/recordings/voiceovers/part?rider=${mount.deviceId}&session=s1&run=r1&id=$id&idx=0")
            .openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("X-Part-SHA256", sha)
        c.doOutput = true
        c.outputStream.use { it.write(audio) }
        c.inputStream.use { it.readBytes() }
        run.send("POST", "/media/v4/recordings/voiceovers", token, ("""{"v":"run-voiceovers-v1","ops":[{"id":"$id","riderId":"${mount.deviceId}",""" +
            """"sessionId":"s1","runId":"r1","cameraId":"cam1","durationMs":$durationMs,"audio":{"bytes":${audio.size},"sha256":"$sha","parts":1},""" +
            (caption?.let { """"thread":{"caption":"$it"},""" } ?: "") +
            """"timeline":{"v":1,"d":$durationMs,"e":[$timeline,[$durationMs,"end"]]}}]}""").encodeToByteArray())
    }

    /**
     * A signed-in rider whose run r1 on cam1 is copied here, cam2 filming it too, with Barn phone
     * (cam1) and Shed phone (cam2) named members of the channel open in talk; answers their tokens.
     */
    private fun twoMembers(decodable: Boolean = false): Pair<String, String> {
        val (_, cam) = run.riderRun(copied = true, decodable)
        val (_, shed) = run.cameraRun(false, "cam2")
        run.send("POST", "/media/v4/chat/phone", cam, """{"name":"Barn phone"}""".encodeToByteArray())
        run.send("POST", "/media/v4/chat/phone", shed, """{"name":"Shed phone"}""".encodeToByteArray())
        val group = run.inCamChannel(cam)
        val code = Json.parseToJsonElement(run.send("POST", "/media/v4/chat/invite", cam, """{"group":"$group"}""".encodeToByteArray()))
            .jsonObject["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        run.send("POST", "/media/v4/chat/join", shed, """{"code":"$code"}""".encodeToByteArray())
        val talk = run.graph.chat.value!!.openTalk()
        run.until(30_000) { talk.model.value.members.count { it.rosterName in setOf("Barn phone", "Shed phone") } == 2 }
        return cam to shed
    }

    /** Taps [chip] once: [name]'s voice-over plays, not "Voice-over unavailable". */
    private fun play(chip: String, name: String) {
        run.click(chip)
        run.until(30_000) { "Voice-over \u00b7 $name" in run.text() || "Voice-over unavailable" in run.text() }
        check("Voice-over \u00b7 $name" in run.text()) { run.text() }
    }

    /** The player on the take, opened from its card in the Media tab's album, once [chips] show. */
    private fun openTake(vararg chips: String) {
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until(30_000) { chips.all { it in run.text() } }
    }

    /** With a caption language set and voice-over translations on, each of two voice-overs played shows its words translated. */
    @Test fun twoVoiceOversTranscriptsShowTheirTranslationInTheCaptionLanguage() {
        val (cam, shed) = twoMembers()
        voiceover(cam, "vo1", caption = "Heels down")
        voiceover(shed, "vo2", caption = "Chin up")
        run.graph.albumParts!!.voiceoversSync.poke()
        // As Settings > Translation sets them: French, and voice-over translations on.
        run.graph.appSettings.setCaptionLanguage("fr")
        run.graph.appSettings.setVoiceoverTranslate(true)
        openTake("\uD83C\uDF99 Barn phone · 0:01", "\uD83C\uDF99 Shed phone · 0:01")
        for ((name, words) in listOf("Barn phone" to "Heels down", "Shed phone" to "Chin up")) {
            play("\uD83C\uDF99 $name · 0:01", name)
            run.until(30_000) { "Recorded audio: 1.0 s, 2000 bytes." in run.text() }
            run.until(30_000) { "Translation  [fr] $words" in run.text() }
            run.click("Done")
            run.until { "Voice-over \u00b7 $name" !in run.text() }
        }
    }

    @Test fun twoMembersVoiceoversOnTheServerShowOnTheTakeUnderTheirNamesAndPlay() {
        val (cam, shed) = twoMembers()
        // Each leaves a voice-over over the take made on cam1.
        voiceover(cam, "vo1")
        voiceover(shed, "vo2")
        run.graph.albumParts!!.voiceoversSync.poke()

        // The player on the take, opened from its card in the Media tab's album, lists the pulled voice-overs as chips
        // under the take, each with its creator's name and its 1 s duration, beside the control that records one.
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until(30_000) { "\uD83C\uDF99 Barn phone · 0:01" in run.text() && "\uD83C\uDF99 Shed phone · 0:01" in run.text() &&
            "Voice-over" in run.text() }

        // Tapping a chip fetches its timeline and audio and plays it: the play strip shows under its creator's name, not
        // "Voice-over unavailable", with the voice-over's transcript as the server gives it (its audio's length and size).
        for (name in listOf("Barn phone", "Shed phone")) {
            play("\uD83C\uDF99 $name · 0:01", name)
            run.until(30_000) { "Recorded audio: 1.0 s, 2000 bytes." in run.text() }
            run.click("Done")
            run.until { "Voice-over \u00b7 $name" !in run.text() }
        }
    }

    private fun described() = run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** The playing voice-over's seek bar (the voice-over a minute long); null while none plays. */
    private fun strip(): SemanticsNode? = run.nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == 60_000f }

    /** The strip's time, in ms of the voice-over. */
    private fun voiceMs(): Float = strip()!!.config[SemanticsProperties.ProgressBarRangeInfo].current

    /** The take's position on its seek bar, in ms of the take. */
    private fun takeMs(): Float = run.nodes().first { "Seek" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        .config[SemanticsProperties.ProgressBarRangeInfo].current

    /** Turns the looper for [ms] of real time. */
    private fun waitMs(ms: Long) {
        val end = System.currentTimeMillis() + ms
        run.until { System.currentTimeMillis() > end }
    }

    /** A minute of 8 kHz 16-bit mono silence as a WAV file. */
    private fun wav(): ByteArray {
        val data = 8_000 * 2 * 60
        fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        return ByteArrayOutputStream().apply {
            write("RIFF".encodeToByteArray()); write(le(36 + data, 4)); write("WAVEfmt ".encodeToByteArray())
            write(le(16, 4)); write(le(1, 2)); write(le(1, 2)); write(le(8_000, 4)); write(le(16_000, 4)); write(le(2, 2)); write(le(16, 2))
            write("data".encodeToByteArray()); write(le(data, 4)); write(ByteArray(data))
        }.toByteArray()
    }

    /**
     * Two members' minute-long voice-overs over the take (decodable, 100 ms long), each holding the take still at its frame at 33 ms
     * and, from 0:30, at its frame at 66 ms. One plays: paused, its time stays; resumed, it moves on; sought with its seek bar, its time
     * and the take's position follow. A long press on each chip opens its sheet under its title; this phone is the run's rider,
     * whom the voice-overs' delete allows, so each sheet offers Delete, which removes the voice-over and closes the sheet.
     */
    @Test @Config(shadows = [DirectoryOpenShadow::class, HeldAudioTrackShadow::class])
    fun aVoiceOverIsPausedResumedAndSoughtWithTheTakeFollowingAndEachChipOpensItsSheet() {
        val (cam, shed) = twoMembers(decodable = true)
        val timeline = """[0,"at","cam1","st1",33333,0,1],[30000,"at","cam1","st1",66667,0,1]"""
        voiceover(cam, "vo1", audio = wav(), durationMs = 60_000, timeline = timeline)
        voiceover(shed, "vo2", audio = wav(), durationMs = 60_000, timeline = timeline)
        run.graph.albumParts!!.voiceoversSync.poke()
        val barn = "\uD83C\uDF99 Barn phone · 1:00"
        val shedChip = "\uD83C\uDF99 Shed phone · 1:00"
        openTake(barn, shedChip)

        // Played, the strip's time moves while its button offers Pause (the take, held by the voice-over, offers Play).
        play(barn, "Barn phone")
        run.until(30_000) { strip() != null && "Pause" in described() && voiceMs() > 0f }
        run.click("Pause")
        run.until { "Pause" !in described() }
        val paused = voiceMs()
        waitMs(500)
        assertEquals(paused, voiceMs())
        run.clickLast("Play")
        run.until { "Pause" in described() && voiceMs() > paused }

        // Sought to 0:45 the take shows its frame at 66 ms; back to 0:10, its frame at 33 ms.
        strip()!!.config[SemanticsActions.SetProgress].action!!(45_000f)
        run.until { voiceMs() in 45_000f..55_000f && takeMs() in 60f..70f }
        strip()!!.config[SemanticsActions.SetProgress].action!!(10_000f)
        run.until { voiceMs() in 10_000f..20_000f && takeMs() in 30f..40f }
        run.click("Done")
        run.until { strip() == null }

        // Each chip's long press opens its sheet (which draws frames without end), titled by its creator, with Delete.
        for ((chip, name) in listOf(barn to "Barn phone", shedChip to "Shed phone")) {
            run.hold(chip)
            run.turning { "Voice-over · $name" in run.text() && "To change it, delete it and record again." in run.text() }
            run.clickLast("Delete")
            run.turning { "Voice-over · $name" !in run.text() && chip !in run.text() }
        }
    }

    /**
     * While Barn phone's minute-long voice-over plays on the take, another member's live voice waits on the Chat tab's unheard
     * bar instead of playing over it. (Talk's track counts the samples it is given; the voice-over's takes bytes, which it
     * never counts as played, so the voice-over plays on.)
     */
    @Test @Config(shadows = [DirectoryOpenShadow::class, AudioTrackShortsShadow::class])
    fun anotherMembersLiveVoiceWaitsOnTheUnheardBarWhileAVoiceOverPlays() {
        SpeakingMember.opusDecoder()
        val (_, cam) = run.riderRun(copied = true, decodable = true)
        run.send("POST", "/media/v4/chat/phone", cam, """{"name":"Barn phone"}""".encodeToByteArray())
        val group = run.inCamChannel(cam)
        // Cleo joins the channel by its invite code.
        val cleo = SpeakingMember(run)
        cleo.joins(Json.parseToJsonElement(run.send("POST", "/media/v4/chat/invite", cam, """{"group":"$group"}""".encodeToByteArray()))
            .jsonObject["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content)
        val talk = run.graph.chat.value!!.openTalk()
        run.until(30_000) { talk.model.value.members.any { it.device == cleo.id } }
        voiceover(cam, "vo1", audio = wav(), durationMs = 60_000)
        run.graph.albumParts!!.voiceoversSync.poke()
        openTake("\uD83C\uDF99 Barn phone · 1:00")
        play("\uD83C\uDF99 Barn phone · 1:00", "Barn phone")
        run.until(30_000) { strip() != null && "Pause" in described() }
        // Her voice comes meanwhile, and is ended.
        cleo.speaks(group, chunks = 1)
        run.until(30_000) { talk.scheduleRefresh(); talk.model.value.rows.any { it.kind == "voice" && it.voiceDurationMs != null } }
        run.click("Done")
        run.until { strip() == null }
        run.click("Back")
        run.until { "Chat" in run.text() }
        run.click("Chat")
        run.until { "1 unheard" in run.text() }
    }

    /** The host's AudioTrack plays none of what it is given: its head stays at the start, so a voice-over never drains and plays on. */
    @Implements(AudioTrack::class)
    class HeldAudioTrackShadow : ShadowAudioTrack() {
        @Implementation
        override fun getPlaybackHeadPosition(): Int = 0
    }

    // A tall screen, so the review's rows and the thread's rows show.
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun anotherMembersThreadCommentShowsOnTheTakesBadgeAndTheMicBadgePlaysTheNewestRecording() {
        val (_, cam) = run.riderRun(copied = true)
        val rider = run.graph.existingMount()!!.deviceId
        // cam1's account comments on the take and leaves a voice-over over it, through the server's API; the take's thread
        // lists both.
        run.send("POST", "/media/v4/recordings/marks", cam, """{"v":"run-marks-v1","ops":[{"op":"create","riderId":"$rider","sessionId":"s1",
            "runId":"r1","id":"m2","cameraId":"cam1","streamId":"st1","sourcePtsUs":0,"text":"Heels down"}]}""".encodeToByteArray())
        voiceover(cam, "vo1")
        run.graph.albumParts!!.voiceoversSync.poke()
        // The review as a list (Settings' Media layout, whose path MediaReviewTest takes), where the take's row wears its badges.
        run.graph.appSettings.setReviewGrid(false)
        val described = { words: String -> run.nodes().any { words in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.until { "Media" in run.text() }
        run.clickLast("Media")
        // The row's badges count the thread's comment and its recording, and the gold badge is a button.
        val goldButton = { run.nodes().filter { "1 recordings" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .any { n -> generateSequence(n) { it.parent }.any { SemanticsActions.OnClick in it.config } } }
        run.until(30_000) { described("1 comments") && goldButton() }
        // The gold badge opens the take in Comments, the thread's comment listed, and plays its newest recording: the
        // voice-over's play strip shows with its transcript.
        run.click("1 recordings")
        run.until(30_000) { "Heels down" in run.text() && run.text().any { it.startsWith("Voice-over \u00b7") } }
        run.until(30_000) { "Recorded audio: 1.0 s, 2000 bytes." in run.text() }
    }
}
