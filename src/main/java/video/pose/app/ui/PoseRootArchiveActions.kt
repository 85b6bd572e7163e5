/*
 * Carries out the archive browser's requests by writing into state holders shared with the root
 * screen: opening clips or a compare view, opening backup attachments, playing recovered voice and
 * note audio, and turning recovered text into a Talk draft. Each request either posts a
 * two-language notice to archiveNotice and stops, or clears that notice and goes on. Backup reads
 * run in coroutines on the given scope, and navigation happens by setting screen.
 */
package video.pose.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.account.AccountState
import video.pose.app.album.archive.ArchiveAssetRef
import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.album.archive.archiveAssetRefOf
import video.pose.app.album.annotation.AnnotationAudioCapture
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.archive.ArchiveBrowserActions
import video.pose.app.ui.archive.ArchiveDraftKind
import video.pose.app.ui.archive.ArchiveDraftRow
import video.pose.app.ui.archive.ArchiveMarkRow
import video.pose.app.ui.archive.ArchiveTalkRow
import video.pose.app.ui.home.HomeTab

/**
 * Keeps no state of its own; every field is a holder or service passed in, so each write here is
 * seen by anything reading the same holders.
 */
internal class PoseRootArchiveActions(
    private val archiveNotice: MutableState<String?>,
    private val archivePlayerRef: MutableState<String?>,
    private val playerFrom: MutableState<Screen>,
    private val screen: MutableState<Screen>,
    private val archiveAngleRefs: MutableState<List<ArchiveMediaRef>?>,
    private val compareSources: MutableState<List<CompareSource>>,
    private val graph: AppGraph,
    private val scope: CoroutineScope,
    private val archiveNavGeneration: MutableState<Int>,
    private val archiveNamespace: MutableState<String?>,
    private val archiveAttachment: MutableState<Bitmap?>,
    private val exitBusy: MutableState<Boolean>,
    private val playbackAdmitted: () -> Boolean,
    private val archiveDraftToken: MutableState<Long>,
    private val archiveDraftText: MutableState<String?>,
    private val archiveDraftAccount: MutableState<String?>,
    private val archiveDraftEpoch: MutableState<Long>,
    private val archiveDraftNotice: MutableState<String?>,
    private val tab: MutableState<HomeTab>,
) : ArchiveBrowserActions {

    /**
     * An empty list does nothing and leaves any notice in place; two or more refs are only stored
     * in archiveAngleRefs, without changing the screen.
     */
    override fun openClip(choices: List<ArchiveMediaRef>) {
        // A single angle opens directly; several angles go to the angle chooser.
        if (choices.isNotEmpty()) {
            if (choices.size == 1) openArchiveRef(
                archiveNotice,
                archivePlayerRef,
                playerFrom,
                screen,
                choices[0],
            )
            else archiveAngleRefs.value = choices
        }
    }

    override fun openDemo(ref: ArchiveMediaRef) {
        openArchiveRef(archiveNotice, archivePlayerRef, playerFrom, screen, ref)
    }

    /**
     * For example, three refs become three Archived sources and switch to COMPARE with the archive
     * browser as origin; one or five refs change nothing and show no message.
     */
    override fun compare(refs: List<ArchiveMediaRef>) {
        // Compare takes two to four clips; any other count is ignored.
        if (refs.size in 2..4) {
            archiveNotice.value = null
            compareSources.value = refs.map { ref -> CompareSource.Archived(ref) }
            playerFrom.value = Screen.ARCHIVE_BROWSER
            screen.value = Screen.COMPARE
        }
    }

    override fun openAttachment(ref: ArchiveAssetRef) {
        val port = graph.backupArchive()
        if (port == null) {
            archiveNotice.value = t(
                "The backup is not available on this phone.",
                "\u6b64\u624b\u673a\u4e0a\u6ca1\u6709\u53ef\u7528\u7684\u5907\u4efd\u3002",
            )
            return
        }
        // Generation, namespace, bound account and identity epoch are read now and passed to the
        // task together with the live holders, so it gets both the values at tap time and the
        // current ones.
        val generation = archiveNavGeneration.value
        val namespace = archiveNamespace.value
        val account = boundAccountId(graph)
        val epoch = graph.account.identityEpoch.value
        archiveNotice.value = null
        scope.launch(block = openAttachmentTask(generation, namespace, account, epoch, port, ref, graph, archiveNavGeneration, archiveNamespace, screen, archiveAttachment, archiveNotice))
    }

    override fun playArchivedVoice(row: ArchiveTalkRow) {
        val port = graph.backupArchive()
        val namespace = archiveNamespace.value
        // Unlike openAttachment, a missing namespace is refused here, with the same
        // backup-unavailable notice.
        if (port == null || namespace == null) {
            archiveNotice.value = t(
                "The backup is not available on this phone.",
                "\u6b64\u624b\u673a\u4e0a\u6ca1\u6709\u53ef\u7528\u7684\u5907\u4efd\u3002",
            )
            return
        }
        val generation = archiveNavGeneration.value
        val account = boundAccountId(graph)
        val epoch = graph.account.identityEpoch.value
        // The exit check comes after the snapshots but before the notice is cleared, so a refused
        // play leaves the exit message showing.
        if (exitBusy.value || graph.exitInFlight()) {
            archiveNotice.value = t(
                "Closing the app is in progress.",
                "\u6b63\u5728\u9000\u51fa\uff0c\u8bf7\u7a0d\u5019\u3002",
            )
            return
        }
        archiveNotice.value = null
        // playbackAdmitted goes in as a function, not a value, so the task can ask it at the time
        // it is ready to play.
        scope.launch(block = playArchivedVoiceTask(port, namespace, row, generation, account, epoch, graph, playbackAdmitted, archiveNavGeneration, archiveNamespace, screen, archiveNotice))
    }

    override fun playMarkNote(mark: ArchiveMarkRow) {
        val port = graph.backupArchive()
        val note = mark.note
        // The ref is built only when a namespace is set; a missing port, note, ref or annotation
        // voice all give the same backup-unavailable notice.
        val ref = archiveNamespace.value?.let { archiveAssetRefOf(note?.audioMediaRef, it) }
        val voice = graph.albumParts?.annotationVoice
        if (port == null || note == null || ref == null || voice == null) {
            archiveNotice.value = t(
                "The backup is not available on this phone.",
                "\u6b64\u624b\u673a\u4e0a\u6ca1\u6709\u53ef\u7528\u7684\u5907\u4efd\u3002",
            )
            return
        }
        archiveNotice.value = null
        // The note's audio kept in the imported backup plays as the player plays a mark's note.
        scope.launch {
            // A null file means the backup lacks this note's audio, which gets its own notice.
            val file = port.assetFile(ref)
            if (file == null) {
                archiveNotice.value = t("This voice is not included in the backup.", "\u6b64\u8bed\u97f3\u672a\u5305\u542b\u5728\u5907\u4efd\u4e2d\u3002")
            } else {
                // The note's byte count, checksum, part count, duration and pre-skip samples are
                // passed along unchanged with the file.
                voice.play(AnnotationAudioCapture(file, note.audioBytes, note.audioSha256, note.audioParts, note.audioDurationMs,
                    note.audioPreSkipSamples))
            }
        }
    }

    override fun copyPendingTextToDraft(draft: ArchiveDraftRow) {
        // Only a TEXT draft with a non-blank title is copied, and the title itself is the text.
        val text = draft.title.takeIf { draft.kind == ArchiveDraftKind.TEXT && it.isNotBlank() }
        if (text == null) {
            archiveNotice.value = t(
                "Only recovered text can be copied into a draft.",
                "\u53ea\u6709\u6062\u590d\u7684\u6587\u672c\u53ef\u4ee5\u590d\u5236\u5230\u8349\u7a3f\u3002",
            )
            return
        }
        // The token rises on every copy, say from 4 to 5, so two copies of the same text still
        // carry different tokens.
        archiveDraftToken.value = archiveDraftToken.value + 1L
        archiveDraftText.value = text
        val bound = graph.account.state.value as? AccountState.Bound
        // An unbound account is stored as an empty string, next to the identity epoch current at
        // copy time.
        archiveDraftAccount.value = bound?.accountId ?: ""
        archiveDraftEpoch.value = graph.account.identityEpoch.value
        // Both notices are cleared before navigating, so no earlier message stays on either
        // screen.
        archiveDraftNotice.value = null
        archiveNotice.value = null
        // Hand the recovered text to the Talk tab as a new draft.
        screen.value = Screen.HOME
        tab.value = HomeTab.TALK
    }
}
