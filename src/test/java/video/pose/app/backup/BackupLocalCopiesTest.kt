/*
 * Checks BackupLocalCopies, the part of a backup that picks local files to ship. Each test builds
 * it over TemporaryFolder directories, with a lookup lambda that answers null for every call. One
 * test resolves an import job's rendition files from its encoded inventory. The other resolves
 * chat blob rows to files and expects only real files under chat/ to come back.
 */
package video.pose.app.backup

import android.app.Application
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.app.album.VoiceoverFiles
import video.pose.app.album.imports.ImportInventory
import video.pose.app.album.imports.ImportJobRow
import video.pose.app.chat.ChatBlobRow

/** The local copies a backup ships: an import's rendition whole and in order, and chat blobs only under chat/. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupLocalCopiesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * chatRoot is the temporary root itself, so chat/ under it is the only place a blob may
     * resolve to, while secret sits beside it outside.
     */
    private fun copies(media: File) = BackupLocalCopies({ _, _ -> null }, voiceovers = VoiceoverFiles(tmp.newFolder()),
        chatRoot = tmp.root, importScratchRoot = tmp.newFolder(), mediaRoot = media)

    /**
     * path fills both of the asset's first two fields, and part is the part number, null for the
     * init segment.
     */
    private fun asset(path: String, part: Long?) = ImportInventory.Asset(path, path, 1, "", null, part, true, null, null, null, null, null)

    private fun job(inventory: ImportInventory) = ImportJobRow("o", "j1", "r", "s", "run", "done", "done", 0, "q", "o", "u", null, 0,
        null, 0, "d", "t", null, null, null, inventory.encode(), null, 0, 100, null, 0, 0, null)

    /**
     * The track lists its parts as p2 then p1; the result still comes out init, p1, p2, by part
     * number. Once p2's file is deleted the whole list is empty rather than a partial rendition.
     */
    @Test fun anImportRenditionShipsInitThenPartsInSequenceOrAllOrNothing() {
        val media = tmp.newFolder("media")
        listOf("init", "p1", "p2").forEach { File(media, it).writeText(it) }
        val track = ImportInventory.Track(1, "VIDEO", "avc1", 90_000, asset("init", null), listOf(asset("p2", 2), asset("p1", 1)))
        val inventory = ImportInventory("st", "cam", 1, "video/avc", false, 1, 1, listOf(track))
        assertEquals(listOf("init", "p1", "p2"), copies(media).importRenditionFiles(job(inventory)).map { it.name })

        File(media, "p2").delete()
        assertEquals(emptyList<File>(), copies(media).importRenditionFiles(job(inventory)))
    }

    /**
     * chat/link lies under chat/ but points at secret outside it, so resolution has to follow the
     * link to refuse it.
     */
    @Test fun chatBlobsResolveOnlyUnderChatAndNotThroughLinks() {
        File(tmp.root, "chat").mkdir()
        File(tmp.root, "chat/a.jpg").writeText("a")
        File(tmp.root, "secret").writeText("s")
        Files.createSymbolicLink(File(tmp.root, "chat/link").toPath(), File(tmp.root, "secret").toPath())
        val copies = copies(tmp.newFolder())
        fun blob(path: String) = copies.chatBlobFile(ChatBlobRow("b", "o", "image/jpeg", path, 1, "", true, false, 0))
        assertEquals(File(tmp.root, "chat/a.jpg").canonicalFile, blob("chat/a.jpg")?.canonicalFile)
        assertNull(blob("chat/../secret"))
        assertNull(blob("secret"))
        assertNull(blob("chat/link"))
    }
}
