/*
 * Builds the callback that starts a demo import. When the callback returned by rememberUploadDoor
 * fires, it saves the channel and chosen folder, then opens a multi-document picker. The picker
 * result keeps read grants on the chosen files and works out numbered titles from those already in
 * use. It then queues each file on the owner's demo upload engine and runs it twice.
 */
package video.pose.app.ui.library

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.account.AccountState
import video.pose.app.album.imports.ImportSource
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.album.IMPORT_MIME_TYPES
import video.pose.app.ui.media.rememberUploadDoor
import video.pose.app.ui.t

@Composable
fun rememberDemoImportPicker(
    graph: AppGraph,
    scope: CoroutineScope,
    context: Context,
    owner: String,
    channel: String?,
    view: LibraryView,
    onNotice: (String) -> Unit,
): (String) -> Unit {
    // Index 0 is the channel that opened the picker, index 1 is the chosen folder.
    val destination = rememberSaveable { mutableStateOf<ArrayList<String?>>(arrayListOf(null, null)) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { chosen ->
        val picked = chosen.take(20)
        if (picked.isEmpty()) return@rememberLauncherForActivityResult
        for (uri in picked) {
            try {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Throwable) {
                // Some providers refuse a persistable grant; the import goes on without it.
            }
        }
        val dest = destination.value
        val sourceChannel = dest[0]
        // A folder that is no longer in view.folders counts as no folder, so the files go in
        // unfiled under the "Demo" base name.
        val intended = dest[1].takeIf { it != null && view.folders.containsKey(it) }
        val baseName = if (intended != null) {
            view.folders[intended]?.name ?: t("Demo", "示范")
        } else {
            t("Demo", "示范")
        }

        scope.launch {
            val engine = graph.demoUploads(owner)
            val bound = graph.account.state.value as? AccountState.Bound
            // Without an engine or a bound account nothing is queued, though the read grants taken
            // above stay in place.
            if (engine == null || bound == null) {
                onNotice(t("Connect this phone to an account first.", "请先登录帐号。"))
                return@launch
            }
            // Numbering counts live items and pending uploads in the same folder.
            val live = (if (intended == null) view.liveItems() else view.liveItems().filter { view.refsIn(intended).contains(it.ref) }).map { it.title }
            val rows = engine.pendingNow()
            val taken = live + rows.filter { it.folderId == intended }.map { it.title }
            val titles = LibraryActions.defaultNames(baseName, taken, picked.size)
            // zip pairs each file with a title, so any file left without a title is skipped.
            for ((uri, title) in picked.zip(titles)) {
                runCatching {
                    engine.enqueue(
                        ImportSource(uri = uri, prefiledPix = null, prefiledThumb = null),
                        title = title,
                        folderId = intended,
                        intendedChannel = null,
                        accountId = bound.accountId,
                        sourceChannel = sourceChannel,
                    )
                }.onFailure {
                    // Each failed file shows its own notice, and the remaining files are still
                    // queued.
                    onNotice(t("Could not save this upload. Try again.", "未能保存这次上传，请重试。"))
                }
            }
            // Two passes; a failure in the first skips the second.
            runCatching {
                engine.pass()
                engine.pass()
            }
        }
    }

    val store = graph.linkImports
    val door = rememberUploadDoor(store, channel, confirmsInYourWords = true) { intendedRef ->
        destination.value = arrayListOf(channel, intendedRef)
        picker.launch(IMPORT_MIME_TYPES)
    }
    return door
}
