package video.pose.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import kotlinx.coroutines.CoroutineScope
import video.pose.app.AppGraph
import video.pose.app.account.AccountState
import video.pose.app.album.archive.ArchiveAssetRef
import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.album.archive.ArchiveReader
import video.pose.app.ui.archive.ArchiveBrowserState
import video.pose.app.ui.archive.ArchiveTalkRow

/** The archive player opens on [ref] (kept by its key); back from it returns to the browser. */
internal fun openArchiveRef(
    archiveNotice: MutableState<String?>,
    archivePlayerRef: MutableState<String?>,
    playerFrom: MutableState<Screen>,
    screen: MutableState<Screen>,
    ref: ArchiveMediaRef,
) {
    archiveNotice.value = null
    archivePlayerRef.value = ref.key
    playerFrom.value = Screen.ARCHIVE_BROWSER
    screen.value = Screen.ARCHIVE_PLAYER
}

/** The browser's clip angle or demo whose key [key] names, with its title. */
internal fun archivePlayerItem(state: ArchiveBrowserState, key: String?): Pair<ArchiveMediaRef, String>? =
    state.clips.firstNotNullOfOrNull { clip -> clip.angles.firstOrNull { it.ref.key == key }?.let { it.ref to clip.title } }
        ?: state.demos.firstOrNull { it.ref.key == key }?.let { it.ref to it.title }

/** The account a read was started for; "" when none is bound. */
internal fun boundAccountId(graph: AppGraph): String = (graph.account.state.value as? AccountState.Bound)?.accountId ?: ""

/**
 * Whether the browser still shows what a read was started on: same navigation generation and
 * namespace, still on the browser, and the same account and identity epoch.
 */
internal fun archiveHere(
    graph: AppGraph,
    archiveNavGeneration: State<Int>,
    archiveNamespace: State<String?>,
    screen: State<Screen>,
    navGeneration: Int,
    namespace: String?,
    accountScope: String,
    providerEpoch: Long,
): Boolean =
    archiveNavGeneration.value == navGeneration && archiveNamespace.value == namespace &&
        screen.value == Screen.ARCHIVE_BROWSER && boundAccountId(graph) == accountScope &&
        graph.account.identityEpoch.value == providerEpoch

/** An archived picture, or null when the file does not decode. */
internal fun decodeArchiveImage(file: File): Bitmap? = BitmapFactory.decodeFile(file.path)

internal fun openAttachmentTask(
    navGeneration: Int, namespace: String?, accountScope: String, providerEpoch: Long, port: ArchiveReader, ref: ArchiveAssetRef,
    graph: AppGraph, archiveNavGeneration: MutableState<Int>, archiveNamespace: MutableState<String?>, screen: MutableState<Screen>,
    archiveAttachment: MutableState<Bitmap?>, archiveNotice: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    openAttachment(navGeneration, namespace, accountScope, providerEpoch, port, ref, graph, archiveNavGeneration, archiveNamespace,
        screen, archiveAttachment, archiveNotice)
}

internal fun playArchivedVoiceTask(
    port: ArchiveReader, namespace: String, row: ArchiveTalkRow, navGeneration: Int, accountScope: String, providerEpoch: Long,
    graph: AppGraph, playbackAdmitted: () -> Boolean, archiveNavGeneration: MutableState<Int>, archiveNamespace: MutableState<String?>,
    screen: MutableState<Screen>, archiveNotice: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    playArchivedVoice(port, namespace, row, navGeneration, accountScope, providerEpoch, graph, playbackAdmitted, archiveNavGeneration,
        archiveNamespace, screen, archiveNotice)
}
