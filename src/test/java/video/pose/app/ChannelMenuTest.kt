/*
 * Drives an own channel's menu through the Compose semantics tree that AppRun exposes, then checks
 * each result against the server with run.send. Both tests start from run.ownChannel and then
 * openMenu, which opens the channels sheet and then the channel's More menu. The invite test reads
 * the code and link off the screen, copies and regenerates them, and then has a second device try
 * the old and new ones. The Public test switches the channel's visibility twice and polls the
 * server after each switch.
 */
package video.pose.app

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** An own channel's menu in the channels sheet: Invite People (the code, its QR, copy, regenerate) and Public. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ChannelMenuTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /**
     * Each label is waited for before it is clicked because the sheet and the menu appear only
     * after the app has recomposed; the channel is assumed to be shown as Court 1.
     */
    private fun openMenu() {
        run.until { described("Court 1 Switch channel") }
        run.click("Court 1 Switch channel")
        run.until { described("More for Court 1") }
        run.click("More for Court 1")
    }

    @Test fun theInviteSheetShowsTheCodeAndQrCopiesAndRegeneratesIt() {
        val (_, group) = run.ownChannel()
        openMenu()
        run.until { "Invite People" in run.text() }
        run.click("Invite People")
        run.until { shownCode() != null && described("Invite QR code") && shownLink() != null }
        val code = shownCode()!!
        val link = shownLink()!!
        run.click("Copy code")
        val clipboard = run.app.getSystemService(ClipboardManager::class.java)!!
        // The Copy code button must put exactly the code shown on screen into the clipboard's
        // first item.
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())

        run.click("Regenerate")
        run.until { "Regenerate links?" in run.text() }
        // The dialog's Regenerate, over the sheet's.
        run.clickLast("Regenerate")
        // The new code, and the new channel link its QR carries.
        run.until { shownCode().let { it != null && it != code } && shownLink().let { it != null && it != link } && described("Invite QR code") }
        val fresh = shownCode()!!
        assertNotEquals(code, fresh)

        // Another phone: the old code is refused, the new one joins.
        val bob = Json.parseToJsonElement(run.send("POST", "/media/v4/devices", null, """{"owner":"bob1","publicKeySpki":"spki-bob1"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        // send throws on an error answer, so runCatching keeps that failure, and the check below
        // only looks for 400 in its message.
        val refused = runCatching { run.send("POST", "/media/v4/chat/join", bob, """{"code":"$code"}""".encodeToByteArray()) }
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().contains("400"))
        // The token is taken as the link's last path segment, so a link ending in /j/abc sends
        // "abc".
        val oldLink = runCatching { run.send("POST", "/media/v4/chat/join-link", bob, """{"token":"${link.substringAfterLast('/')}"}""".encodeToByteArray()) }
        // 404: the link names no channel.
        assertTrue(oldLink.exceptionOrNull() is java.io.FileNotFoundException)
        // The fresh code must join the second device to the same group that ownChannel created.
        val joined = run.send("POST", "/media/v4/chat/join", bob, """{"code":"$fresh"}""".encodeToByteArray())
        assertEquals(group, Json.parseToJsonElement(joined).jsonObject["group"]!!.jsonPrimitive.content)
    }

    @Test fun anOwnChannelIsMadePublicAndPrivateAgain() {
        val (token, group) = run.ownChannel()
        openMenu()
        // The test waits until Public is enabled before clicking it, and does the same again at
        // the second toggle.
        run.until { publicEnabled() }
        run.click("Public")
        run.until { visibility(token, group) == "public" }
        // The sheet names it public once the answer is in, and the menu offers it back.
        run.until { "You · Public" in run.text() }
        openMenu()
        run.until { publicEnabled() }
        run.click("Public")
        run.until { visibility(token, group) == "private" }
    }

    /**
     * The whole string must be six digits, so "123456" matches while "1234567" and "Code 123456"
     * do not.
     */
    private fun shownCode(): String? = run.text().firstOrNull { Regex("\\d{6}").matches(it) }

    /** The channel link the sheet shows, which its QR carries. */
    private fun shownLink(): String? = run.text().firstOrNull { it.startsWith("https://") }

    /**
     * Finds a node whose text is Public, walks up to its first clickable ancestor, and counts
     * Public as enabled only if that ancestor has no Disabled property.
     */
    private fun publicEnabled(): Boolean = run.nodes().any { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Public" } &&
            generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }.config.let { SemanticsProperties.Disabled !in it }
    }

    private fun visibility(token: String, group: String): String =
        Json.parseToJsonElement(run.send("GET", "/media/v4/chat/groups/visibility?group=$group", token)).jsonObject["visibility"]!!.jsonPrimitive.content

    /**
     * The label must equal a whole content-description entry, because list membership uses
     * equality.
     */
    private fun described(label: String) = run.nodes().any { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
}
